/*
 * Reads typed values out of an OflObject and writes values into one, with the object itself
 * serving as the already parsed source.
 */
package k.serializing

import k.ofl.OflObject

inline fun <reified T> OflObject.deSerialize(path: String = ""): T =
    OflDeserializer(this).run {
        deSerialize<T>(
            path,
            parser = { this@deSerialize }
        )
    }

fun OflObject.deSerialize(clazz: Class<*>): Any = OflDeserializer(this).buildObject(clazz, { this }, path, null)

inline operator fun <T : Any> OflObject.plusAssign(value: T): Unit = OflSerializer().serialize(this, value, true, null)

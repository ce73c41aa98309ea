/*
 * Converts values to JSON text and back. Serializing writes into one StringBuilder through an
 * object writer and a list writer that share a stack of pending closing characters. Deserializing
 * parses the text into a JsonNode tree and hands it to JsonDeserializer.
 */
package k.serializing

import java.io.InputStream
import java.util.Date
import java.util.Stack

import k.common.Duration
import k.serializing.json.JsonNode
import k.stream.text

const val divider = ','

/**
 * Values whose field type is in this list are written without quotes (see
 * JsonSerializer.setValue).
 */
internal val genericClasses = listOf(
    Int::class.java,
    Int::class.javaObjectType,
    Boolean::class.java,
    Date::class.java,
    Duration::class.java,
    Short::class.java,
    Long::class.java,
    Byte::class.java,
    Boolean::class.javaObjectType,
    Short::class.javaObjectType,
    Long::class.javaObjectType,
    Byte::class.javaObjectType
)

inline fun <reified T> InputStream.deSerialize(): T = text.deSerialize()

inline fun <reified T> String.deSerialize(): T =
    JsonDeserializer(this).run {
        deSerialize<T>("", parser = { JsonNode.parse(this@deSerialize) })
    }

fun <T> T?.serialize(): String {
    // A null receiver yields an empty object, not the literal null.
    if (this == null) return "{}"
    if (this is List<*>)
        return joinToString(divider.toString(), "[", "]") { it.serialize() }

    return JsonObj(StringBuilder(), Stack()).run {
        // the object and list writers share one builder and one stack of closing characters
        val list = JsonList(builder, stack)
        obj = this
        this.list = list
        list.obj = this
        list.list = list
        builder.append(startChar)
        JsonSerializer().serialize(this, this@serialize, false, null)
        // Level 0 pops every closer still on the stack, so any nested container left open is
        // closed before the final brace.
        close(0)
        builder.append(finishChar)
        builder.toString()
    }
}

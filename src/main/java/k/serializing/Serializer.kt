/*
 * Reads an object's fields by reflection and writes them into a tree of type S through abstract
 * hooks. serialize collects the fields of the class and its superclasses, and packValue chooses an
 * encoding for each one from its declared type. Maps and collections go back into packValue for
 * each entry, and nested application objects go back into serialize. Before each nested step level
 * is raised, and afterwards it is lowered.
 */
package k.serializing

import k.common.Duration
import k.common.str
import k.common.or
import k.ofl.OFL
import k.ofl.OflObject
import java.lang.reflect.Field
import java.util.Date

abstract class Serializer<S> {
    /**
     * Starting at -1 puts the top-level serialize call at depth 0.
     */
    protected var level = -1
    abstract fun isNativeValue(value: Any): Boolean
    abstract fun setValue(obj: S, name: String, value: String, fieldType: Class<*>)
    abstract fun setNativeValue(name: String, obj: S, value: Any)
    abstract fun getObj(root: S, path: String): S
    abstract fun getList(root: S, path: String): S
    /**
     * keyField is left out of the output because NamedItems collections already use its value as
     * the child object's name.
     */
    fun <T : Any> serialize(target: S, value: T, forHuman: Boolean, keyField: Field?) {
        ++level
        var type: Class<*> = value.javaClass
        do {
            // declaredFields excludes inherited fields, so the outer loop walks up the
            // superclasses; fields marked @Hide are skipped.
            for (field in type.declaredFields.filter { it != keyField && it.getAnnotation(Hide::class.java) == null }) {
                val annot = field.getAnnotation(Name::class.java)
                val fieldName = annot?.value.or(field.name)
                val fieldType = field.type
                // Skips fields typed as their own declaring class and Kotlin companion references.
                if (fieldType != type && !fieldType.name.endsWith("\$Companion")) {
                    val error = "Failed to marshall: $type::$fieldName ($fieldType)"
                    try {
                        field.isAccessible = true
                        // A null field fails here and is reported through the wrapped exception
                        // below.
                        val fieldValue = field[value]!!
                        val optional = field.getAnnotation(Optional::class.java)
                        packValue(target, fieldName, fieldType, fieldValue, forHuman, optional?.value)
                    } catch (e: Throwable) {
                        throw Exception(error + "\n" + e)
                    }
                }
            }
            type = type.superclass
        } while (type.classLoader != null)
        --level
    }

    private fun <T : Any> packValue(
        obj: S,
        fieldName: String,
        fieldType: Class<*>,
        fieldValue: T,
        forHuman: Boolean,
        optional: String?
    ) {
        // Branch order matters: the native check runs before any type-based branch.
        when {
            isNativeValue(fieldValue) -> setNativeValue(fieldName, obj, fieldValue)
            fieldType == OflObject::class.java || fieldType == OFL::class.java -> {
                val ofl = fieldValue as OflObject
                // An @Optional OFL field is omitted when it has no items.
                if (ofl.items.isNotEmpty() || optional == null)
                    setValue(obj, fieldName, if (forHuman) ofl.fmt else ofl.str, fieldType)
            }

            fieldType == Duration::class.java -> {
                when {
                    // When forHuman is false, Durations are written as their raw value and Dates
                    // as epoch milliseconds.
                    forHuman -> setValue(obj, fieldName, fieldValue.str, fieldType)
                    else -> setValue(obj, fieldName, (fieldValue as Duration).value.str, fieldType)
                }
            }

            fieldType == Date::class.java -> {
                when {
                    forHuman -> setValue(obj, fieldName, fieldValue.str, fieldType)
                    else -> setValue(obj, fieldName, (fieldValue as Date).time.str, fieldType)
                }
            }

            fieldType == Map::class.java -> {
                val map = fieldValue as Map<*, *>
                if (map.isNotEmpty() || optional == null) {
                    val fieldObj = getObj(obj, fieldName)
                    ++level
                    // Sorting by key text gives a stable order, though a text order: keys 10 and 9
                    // come out as "10" before "9".
                    map.entries.sortedBy { it.key.toString() }.forEach {
                        val value = it.value!!
                        packValue(fieldObj, it.key.toString(), value.javaClass, value, forHuman, null)
                    }
                    --level
                }
            }

            Collection::class.java.isAssignableFrom(fieldType) -> {
                val list = fieldValue as Collection<Any>
                if (list.isNotEmpty() || optional == null) {
                    val firstItem = list.firstOrNull()
                    // Items of an application class are written as child objects named after their
                    // key value instead of as a list.
                    if (this is NamedItems) {
                        val classLoader = firstItem?.javaClass?.classLoader
                        if (classLoader != null) {
                            // items are stored as named objects keyed by their first declared field
                            val fieldObj = getObj(obj, fieldName)
                            // The first declared field of the first item's class becomes the key
                            // for every item.
                            val keyField = firstItem.javaClass.declaredFields.first()
                            keyField.isAccessible = true
                            ++level
                            list.forEach {
                                serialize(
                                    getObj(fieldObj, keyField[it].toString()),
                                    it,
                                    forHuman,
                                    keyField
                                )
                            }
                            --level
                            // The return skips the plain-list encoding below.
                            return
                        }
                    }
                    val fieldObj = getList(obj, fieldName)
                    ++level
                    list.forEach {
                        // List elements get an empty name, and each is encoded by its own runtime
                        // class.
                        packValue(fieldObj, "", it.javaClass, it, forHuman, null)
                    }
                    --level
                }
            }

            // Application classes other than enums become nested objects.
            fieldType.classLoader != null && !fieldType.isEnum -> serialize(getObj(obj, fieldName), fieldValue, forHuman, null)
            else -> {
                val valueStr = fieldValue.str
                // A scalar is omitted when its text equals the @Optional default; with default
                // "0", the value 0 is not written.
                if (optional == null || optional != valueStr)
                    setValue(obj, fieldName, valueStr, fieldType)
            }
        }
    }
}

/*
 * Adapts the generic Serializer to the JSON writers: it opens objects and lists at the
 * serializer's current level and decides whether each value gets quotes.
 */
package k.serializing

import k.common.notImplemented

class JsonSerializer : Serializer<JsonObj>() {
    override fun getObj(root: JsonObj, path: String) = root.obj.apply { startObj(path, level) }
    override fun getList(root: JsonObj, path: String) = root.list.apply { startObj(path, level) }

    override fun setValue(obj: JsonObj, name: String, value: String, fieldType: Class<*>) =
        obj.setValue(name, value, level, fieldType !in genericClasses && value != "null")

    override fun isNativeValue(value: Any) = false
    override fun setNativeValue(name: String, obj: JsonObj, value: Any) {
        notImplemented()
    }
}

/*
 * Plugs OFL trees into the reflective serializer: paths resolve to forced child nodes, strings
 * become named items, and non-empty OflObject values are attached as renamed clones.
 */
package k.serializing

import k.ofl.OflArray
import k.ofl.OflItem
import k.ofl.OflObject

class OflSerializer : Serializer<OflObject>(), NamedItems {
    override fun getObj(root: OflObject, path: String): OflObject = root.forceObj(path)
    override fun getList(root: OflObject, path: String): OflArray = root.forceArr(path)
    override fun setValue(obj: OflObject, name: String, value: String, fieldType: Class<*>) {
        obj.add(name, value)
    }

    /**
     * Empty OflObjects are not native here, so packValue handles them and may drop them when the
     * field is optional.
     */
    override fun isNativeValue(value: Any) = value is OflObject && value.items.isNotEmpty()
    override fun setNativeValue(name: String, obj: OflObject, value: Any) {
        val newItem: OflItem = (value as OflObject).clone
        newItem.name = name
        obj.add(newItem)
    }
}

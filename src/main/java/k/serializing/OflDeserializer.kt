/*
 * Supplies the generic DeSerializer with data from an OflObject tree, mapping nested objects,
 * property values, item names, lists and maps onto the OFL model.
 */
package k.serializing

import k.ofl.OflItem
import k.ofl.OflObject
import k.ofl.OflProperty

class OflDeserializer(source: OflObject) : DeSerializer<OflObject>(source.childFmt("")) {
    /**
     * A child that exists but is not an OflObject is treated as missing.
     */
    override fun getObj(obj: OflObject, name: String): OflObject? = obj.find(name) as? OflObject

    override fun getValue(obj: OflObject, path: String): String? = obj.getOrNull(path)?.value

    override fun getValue(item: Any): String =
        when (item) {
            is OflProperty -> item.value
            is OflItem -> item.name
            else -> error("Unexpected item type ${item.javaClass}")
        }

    override fun getList(container: OflObject, itemBuilder: (String?, Any) -> Any): List<Any>? =
        container.items.map { itemBuilder(it.key, it) }

    override fun getMap(container: OflObject, itemBuilder: (Any) -> Any): Map<String, Any>? =
        container.items.associate { it.key to itemBuilder(it) }
}

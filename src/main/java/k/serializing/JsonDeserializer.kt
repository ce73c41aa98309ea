package k.serializing

import k.serializing.json.JsonContainer
import k.serializing.json.JsonNode
import k.serializing.json.JsonObject

class JsonDeserializer(source: String) : DeSerializer<JsonNode>(source) {
    override fun getObj(obj: JsonNode, name: String) = (obj as? JsonObject)?.get(name)

    override fun getValue(obj: JsonNode, path: String) = getObj(obj, path)?.value

    override fun getValue(item: Any) = (item as JsonNode).value

    /**
     * Array items have no key, so each item's first field is read from the item itself.
     */
    override fun getList(container: JsonNode, itemBuilder: (String?, Any) -> Any) =
        (container as? JsonContainer)?.items?.map { itemBuilder(null, it) }

    override fun getMap(container: JsonNode, itemBuilder: (Any) -> Any) =
        (container as? JsonContainer)?.items?.associate { it.name to itemBuilder(it) }
}

/*
 * Models a named JSON object whose members can be looked up by name and rendered either as
 * indented debug text or as JSON.
 */
package k.serializing.json

import k.common.and
import k.common.str
import k.common.same

class JsonObject(name: String, items: List<JsonNode>): JsonContainer(name, items) {
    /**
     * Returns null when no member matches, and the first match when names repeat.
     */
    operator fun get(name: String) = items.firstOrNull { it.name same name }

    override fun toString(): String {
        return (name and " ") + (if (items.isEmpty())
            "{}"
        else
            "{\n" +
                    items.joinToString("\n") {
                        it.toString()
                    } + "\n}")
    }
    override fun toJson(): String {
        return (if (name.isNotBlank()) "\"$name\": " else "") + "{\n" +
                items.joinToString(','.str) { it.toJson() } + "\n}"
    }
}

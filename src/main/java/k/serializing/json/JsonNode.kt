package k.serializing.json

import java.util.Stack
import k.common.accept
import k.serializing.JsonObj

/**
 * A value, named or not; containers have an empty value.
 */
open class JsonNode(val name: String, val value: String) {
    constructor(value: String) : this("", value)

    protected val head get() = name.isNotEmpty().accept { name.quotedIfNeeded + " " }
    protected val jsonHead get() = name.isNotEmpty().accept { name.jsonQuoted + ": " }

    override fun toString() = head + value.quotedIfNeeded

    open fun toJson() = jsonHead + value.jsonQuoted

    companion object {
        fun parse(text: String) = ResistantJson(text).root
    }
}

class JsonProperty(name: String, value: String) : JsonNode(name, value)

open class JsonContainer(name: String, val items: List<JsonNode>) : JsonNode(name, "")

class JsonArray(name: String, items: List<JsonNode>) : JsonContainer(name, items) {
    override fun toString() = head + "[" + items.joinToString("") { "\n$it" } + items.isNotEmpty().accept("\n") + "]"

    override fun toJson() = jsonHead + "[" + items.joinToString(",") { it.toJson() } + "]"
}

/**
 * The text as a JSON string, escaped and quoted.
 */
val String.jsonQuoted get() = JsonObj(StringBuilder("["), Stack()).also { it.obj = it; it.setValue("", this, 0, true) }.builder.substring(1)

/**
 * The text as it is where ResistantJson reads it back unchanged, else as a JSON string.
 */
val String.quotedIfNeeded get() = if (isEmpty() || any { it.isWhitespace() || it in "\"{}[]:," }) jsonQuoted else this

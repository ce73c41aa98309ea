package k.ofl

import k.common.and
import k.common.same
import k.common.str
import k.serializing.json.JsonArray
import k.serializing.json.JsonContainer
import k.serializing.json.JsonNode
import k.serializing.json.JsonProperty
import k.serializing.json.quotedIfNeeded

/**
 * An item of an OFL tree. A bare item, as an array value read from text, holds its value in its name.
 */
open class OflItem(var name: String) {
    internal var parent: OflObject? = null

    /**
     * The name under which a list or map entry is read.
     */
    val key get() = name

    open val value get() = name

    open val clone get() = OflItem(name)

    /**
     * The dotted path from the root.
     */
    val path: String get() = (parent?.path.str and ".") + name

    /**
     * Items of an array are written without their names.
     */
    protected val head get() = if (parent is OflArray) "" else name.quotedIfNeeded + " "

    /**
     * The item as text: over several lines, the inner ones starting with indent and deeper, or on one line when
     * indent is null.
     */
    internal open fun write(indent: String?) = name.quotedIfNeeded
}

class OflProperty(name: String, override val value: String) : OflItem(name) {
    override val clone get() = OflProperty(name, value)
    override fun write(indent: String?) = head + value.quotedIfNeeded
}

open class OflObject(name: String) : OflItem(name) {
    val items = mutableListOf<OflItem>()
    protected open val brackets = "{}"

    fun add(name: String, value: String) = add(OflProperty(name, value))
    fun <T : OflItem> add(item: T) = item.also {
        it.parent = this
        items += it
    }

    /**
     * The child object (or array) of that name, appended when missing.
     */
    fun forceObj(name: String) = child(name) as? OflObject ?: add(OflObject(name))
    fun forceArr(name: String) = child(name) as? OflArray ?: add(OflArray(name))

    /**
     * The item at a dotted path such as "a.b", names compared ignoring case; null when missing.
     */
    fun find(path: String) = path.split('.').fold<String, OflItem?>(this) { item, name -> (item as? OflObject)?.child(name) }
    fun getOrNull(path: String) = find(path)
    private fun child(name: String) = items.firstOrNull { it.name same name }

    /**
     * The text of the children, which OFL(value) reads back.
     */
    override val value get() = fmt
    val fmt get() = childFmt("")
    val str get() = items.joinToString(" ") { it.write(null) }
    fun childFmt(indent: String) = items.joinToString("\n") { indent + it.write(indent) }

    protected open fun empty() = OflObject(name)
    override val clone: OflObject get() = empty().also { copy -> items.forEach { copy.add(it.clone) } }

    override fun write(indent: String?) = head + brackets.first() + when {
        items.isEmpty() -> ""
        indent == null -> " $str "
        else -> "\n" + childFmt("$indent  ") + "\n" + indent
    } + brackets.last()
}

/**
 * An object whose items are values and unnamed objects.
 */
class OflArray(name: String) : OflObject(name) {
    override val brackets = "[]"
    override fun empty() = OflArray(name)
}

/**
 * The root of an OFL tree, read from text in the fmt or the str form.
 */
class OFL() : OflObject("") {
    constructor(text: String) : this() {
        if (text.isNotBlank()) JsonNode.parse(text).items.forEach { add(it.ofl) }
    }

    override fun empty() = OFL()
}

private val JsonNode.ofl: OflItem get() = when (this) {
    is JsonContainer -> (if (this is JsonArray) OflArray(name) else OflObject(name)).also { obj -> items.forEach { obj.add(it.ofl) } }
    is JsonProperty -> OflProperty(name, value)
    else -> OflItem(value)
}

/*
 * Writes JSON tokens into a shared StringBuilder and tracks open containers as a stack of closing
 * characters. Each write first closes containers deeper than the given level. It then adds a comma
 * unless the write follows an opening bracket, and then adds the quoted name if there is one.
 */
package k.serializing

import java.util.Stack

open class JsonObj(val builder: StringBuilder, val stack: Stack<Char>) {
    open val startChar = '{'
    open val finishChar = '}'
    lateinit var list: JsonObj
    lateinit var obj: JsonObj

    private fun isNumber(value: String): Boolean {
        var periods = 0
        value.forEach {
            when {
                it == '.' || it == divider -> periods++
                it !in '0'..'9' -> return false
            }
        }
        return periods < 2
    }

    fun setValue(name: String, value: String, level: Int, quoted: Boolean) {
        start(name, level)
        if (quoted) builder.append('"')
        value.forEach {
            when (it) {
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                '\b' -> builder.append("\\b")
                '\u000C' -> builder.append("\\f")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> {
                    val code = it.code
                    if (code in 0x00..0x1F || code in 0x7F..0x9F) {
                        builder.append(String.format("\\u%04X", code))
                    } else
                        builder.append(it)
                }
            }
        }
        if (quoted) builder.append('"')
    }

    private fun divide() {
        // The builder must not be empty. A value right after '{' or '[' takes no comma, while a
        // value after a closed container or after another value does.
        if (!"{[".contains(builder.last())) builder.append(divider)
    }

    private fun start(name: String, level: Int) {
        close(level)
        divide()
        if (name.isNotEmpty())
            builder.append("\"$name\":")
    }

    fun startObj(name: String, level: Int) {
        start(name, level)
        builder.append(startChar)
        stack.push(finishChar)
    }

    fun close(level: Int) {
        // Uses obj's stack and builder, which the list writer shares, so closers pushed by either
        // writer are popped here. With three closers pending and level 1, two are popped.
        while (obj.stack.size > level)
            obj.builder.append(obj.stack.pop())
    }
}

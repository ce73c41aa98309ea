/*
 * Parses JSON-like text leniently into a tree of JsonObject, JsonArray and JsonProperty nodes,
 * accepting unquoted tokens, missing closers and mismatched brackets. Parsing runs during
 * construction: parse dispatches to parseArray, parseObject and parseNode, which recurse into each
 * other and read leaves with parseString or parseValue. All of them advance one shared cursor and
 * must leave it just past whatever they consumed.
 */
package k.serializing.json

import k.common.CheckError

const val openObject = '{'
const val closeObject = '}'
const val closeArray = ']'
const val openArray = '['
const val valueDivider = ':'
const val divider = ','
const val space = ' '
const val tab = '\t'
const val quote = '"'
const val mask = '\\'
const val unicodeLen = 4
const val unicodeMarker = 'u'

/**
 * These characters, along with any whitespace, end a bare token in parseValue, so in `12]` the
 * token stops before the bracket.
 */
const val closeValue = "${closeObject}${closeArray}${valueDivider}$divider$space${tab}${quote}"

class ResistantJson(val text: String) {
    private var cursor = 0
    private var start = 0
    private val builder = StringBuilder()

    /**
     * This is declared after cursor, start and builder so that those are initialised before parse
     * runs in this initializer.
     */
    val root = parse()

    private fun parse(): JsonContainer {
        val items = mutableListOf<JsonNode>()
        val properties = mutableListOf<JsonNode>()
        while(cursor < text.length) {
            when (val charAt = text[cursor]) {
                openArray -> {
                    items += parseArray("")
                }
                openObject -> {
                    items += parseObject("")
                }
                // A stray closer would otherwise stop the cursor.
                space, tab, divider, closeObject, closeArray -> cursor++
                else -> if (charAt.isWhitespace()) cursor++ else properties += parseNode()
            }
        }
        // The root may hold containers or bare properties but not both, so `{} a:1` throws.
        if (!(items.isEmpty() || properties.isEmpty()))
            throw CheckError("Objects and properties in root detected")

        return if (properties.isEmpty())
            when (items.size) {
                // This case is reached only for empty text or text of whitespace, commas and
                // closers, and the raw text is kept as a Content property.
                0 -> JsonObject("", listOf(JsonProperty("Content", text)))
                1 -> items.first() as JsonContainer
                else -> JsonArray("", items)
            }
        else
            JsonObject("", properties)
    }

    private fun parseArray(name: String): JsonArray {
        cursor++
        val items = mutableListOf<JsonNode>()
        while(cursor < text.length) {
            when (val charAt = text[cursor]) {
                // Either closer ends the array, so `[1}` still parses as a one-element array.
                closeArray, closeObject -> {
                    cursor++
                    break
                }
                openObject -> {
                    items += parseObject("")
                }
                openArray -> {
                    items += parseArray("")
                }
                // Colons are skipped here too, so `[a:b]` yields two elements.
                divider, space, tab, valueDivider -> cursor++
                quote -> items += JsonNode(parseString())
                else -> if (charAt.isWhitespace()) cursor++ else items += JsonNode(parseValue())
            }
        }
        return JsonArray(name, items)
    }

    private fun parseObject(name: String): JsonObject {
        cursor++
        val children = mutableListOf<JsonNode>()
        while(cursor < text.length) {
            when (val charAt = text[cursor]) {
                closeObject -> {
                    cursor++
                    break
                }
                // A stray ] inside an object is skipped; only } ends it, and reaching the end of
                // the text ends it silently.
                space, tab, divider, closeArray -> cursor++
                else -> if (charAt.isWhitespace()) cursor++ else children += parseNode()
            }
        }
        return JsonObject(name, children)
    }

    private fun parseNode(): JsonNode {
        val name = if (text[cursor] == quote) parseString() else parseValue()
        while(cursor < text.length) {
            when (val charAt = text[cursor]) {
                openObject -> {
                    return parseObject(name)
                }
                openArray -> {
                    return parseArray(name)
                }
                // After the name, blanks and colons are skipped and the next significant character
                // picks the node kind, so `a: [` gives an array named a.
                space, tab, valueDivider -> cursor++
                quote -> {
                    return JsonProperty(name, parseString())
                }
                else -> if (charAt.isWhitespace()) cursor++ else return JsonProperty(name, parseValue())
            }
        }

        return JsonProperty(name, "")
    }

    private fun parseString(): String {
        // This skips the opening quote, and the builder is cleared because every call shares it.
        cursor++
        builder.clear()
        var isMask = false
        while (cursor < text.length) {
            when {
                isMask -> {
                    var charAt = text[cursor]
                    cursor++
                    if (charAt == unicodeMarker) {
                        val code = text.substring(cursor, cursor + unicodeLen).hexToInt()
                        if (code < 0 || code > 0xffff)
                            throw IllegalArgumentException("Invalid Char code: $code")
                        charAt = code.toChar()
                        cursor += unicodeLen
                    } else charAt = when (charAt) { 'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; 'b' -> '\b'; 'f' -> '\u000C'; else -> charAt }
                    builder.append(charAt)
                    isMask = false
                }
                else -> {
                    when (text[cursor]) {
                        mask -> {
                            isMask = true
                            cursor++
                        }
                        quote -> break
                        else -> {
                            builder.append(text[cursor])
                            cursor++
                        }
                    }
                }
            }
        }
        // This steps past the closing quote, or past the end of the text if the string was never
        // closed.
        cursor++
        return builder.toString()
    }

    private fun parseValue(): String {
        start = cursor
        // The loop stops at a terminator or whitespace without consuming it, so the caller sees
        // that character next.
        while (cursor < text.length && closeValue.none { it == text[cursor] } && !text[cursor].isWhitespace())
            cursor++
        return text.substring(start, cursor)
    }
}

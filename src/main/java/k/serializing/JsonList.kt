/*
 * A JsonObj writer whose start and finish characters are square brackets.
 */
package k.serializing

import java.util.Stack

class JsonList(builder: StringBuilder, stack: Stack<Char>) : JsonObj(builder, stack) {
    override val startChar = '['
    override val finishChar = ']'
}

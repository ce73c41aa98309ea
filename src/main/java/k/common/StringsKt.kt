/*
 * Small extensions that turn strings, numbers, Booleans and dates into text: fallbacks for null or
 * empty strings, text kept only on a condition, padding, case-insensitive comparison and a
 * timestamp format.
 */
package k.common

import java.text.SimpleDateFormat
import java.util.Date

val String.n get() = this + "\n"
val String.low get() = lowercase()
/**
 * Removes every occurrence, not just the first.
 */
operator fun String.minus(part: String) = replace(part, "")
val String.UnTitle get() = replaceFirstChar { it.lowercaseChar() }
/**
 * Trailing dots collapse to one, so "end.." gives "end.".
 */
val String.dot get() = trimEnd('.') + "."
fun String.prefix(prefix: String) = prefix + this
val String.duration get() = Duration(this)

val Long.isZero get() = this == 0L
val Double.long get() = toLong()
val Double.int get() = toInt()

/**
 * null gives an empty string.
 */
val Any?.str get() = this?.toString() ?: ""

/**
 * Both null and "" take the default; the lambda overload builds the default only when it is
 * needed.
 */
fun String?.or(default: String) = if (isNullOrEmpty()) default else this
inline fun String?.or(default: () -> String) = if (isNullOrEmpty()) default() else this

/**
 * Joins the two only when both are non-empty, else gives "", so `path and "."` gives "" for an empty path.
 */
infix fun String.and(other: String) = if (isNotEmpty() && other.isNotEmpty()) this + other else ""

fun Boolean.accept(text: String) = if (this) text else ""
inline fun Boolean.accept(text: () -> String) = if (this) text() else ""

/**
 * A negative count is clamped to zero and gives "".
 */
fun Char.pad(count: Int) = toString().repeat(maxOf(count, 0))

infix fun String?.same(other: String?) = equals(other, ignoreCase = true)

val Date.asDateTimeStr: String get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(this)

/*
 * Converts between nanosecond counts and readable duration text, and builds Duration values from
 * numbers. The unit constants are all in nanoseconds: durationStr breaks a count down into those
 * units, the nanos property parses text back into a count through parseNumber, and the Int, Long
 * and Double properties scale a number by one unit.
 */
package k.common

import java.text.DecimalFormat

const val nanoSecond = 1L
const val microSecond = 1_000L
const val milliSecond = 1_000_000L
const val second = 1_000_000_000L
const val minute = 60_000_000_000L
const val hour = 3_600_000_000_000L
const val day = 86_400_000_000_000L
const val week = 604_800_000_000_000L
const val month = 2_592_000_000_000_000L
const val year = 31_536_000_000_000_000L

/**
 * Walks the units from month down to ns, taking whole units off the remainder at each step; week
 * and year are not used here.
 */
fun Long.durationStr(short:Boolean): String {
    if (this == 0L) return "0"

    var v = this
    var res = ""
    arrayOf(
        month to "mon",
        day to "d",
        hour to "h",
        minute to "m",
        second to "s",
        milliSecond to "ms",
        microSecond to "us",
        nanoSecond to "ns"
    ).forEach{
        // Example for 90_000_000_000: at minute vd is 1.5, so short mode returns "1.5 m" and long
        // mode goes on to give "1 m 30 s".
        val vd = v / it.first.toDouble()
        val vl = vd.toLong()
        // Takes off only whole units, so the next smaller unit sees just the remainder.
        v -= vl * it.first
        if (!vl.isZero)
            // Below 10 one decimal is kept, otherwise the value is rounded to a whole number.
            if (short) return "${DecimalFormat(if (vd < 10.0) "#.#" else "#").format(vd)} ${it.second}"
            else res += "$vl ${it.second} "
    }
    return res.trimEnd()
}

/**
 * Suffixes are tried in list order, so "month" is tried before "mon" and "mon" before "m".
 */
val String.nanos
    get() = parseNumber(
        "duration",
        this,
        month.ends(listOf("months", "month", "mon")),
        week.ends(listOf("weeks", "week", "w")),
        day.ends(listOf("days", "day", "d")),
        hour.ends(listOf("hours", "hour", "hr", "h")),
        minute.ends(listOf("minutes", "minute", "min", "m")),
        second.ends(listOf("seconds", "second", "sec", "s")),
        milliSecond.ends(listOf("ms")),
        microSecond.ends(listOf("us", "u")),
        nanoSecond.ends(listOf("ns", "n")),
    )

fun parseNumber(name: String, str: String, vararg descs: NumPartDesc): Long {
    val msg = "Invalid $name string"
    try {
        var ns = 0L
        // rem holds the text not yet matched to a suffix.
        var rem = str.low.minus(" ")
        descs.forEach { desc ->
            desc.suffixes.forEach { suffix ->
                if (!rem.contains(suffix)) return@forEach
                val (value, rem2) = rem.split(suffix)
                // A match counts only between a digit and either the end or another digit. For
                // "5ms", the "m" split leaves "s" after it and is rejected, and the "s" split
                // leaves "5m" before it and is rejected, so only "ms" matches.
                if ((rem2.isEmpty() || rem2.first().isDigit()) && value.last().isDigit())
                    rem = rem2
                else return@forEach

                // Non-numeric characters are trimmed from both ends and a comma is read as a
                // decimal point before scaling by the unit.
                ns += (value.trim { it !in "-0123456789." }.replace(',', '.').toDouble() * desc.value).long
            }
        }

        if (rem.isNotBlank())
            // Leftover text without a suffix is added unscaled.
            ns += rem.trim { it !in "-0123456789." }.replace(',', '.').toDouble().long

        return ns


    } catch (e: Throwable) {
        // Any failure, such as bad number text, is rethrown with the name in the message.
        throw Exception("$msg\n$e")
    }
}

infix fun Long.ends(suffixes: List<String>) = NumPartDesc(this, suffixes)



/**
 * The Int is widened to Long before multiplying.
 */
inline val Int.w get() = Duration(toLong() * week)
inline val Int.d get() = Duration(toLong() * day)
inline val Int.h get() = Duration(toLong() * hour)
inline val Int.min get() = Duration(toLong() * minute)
inline val Int.sec get() = Duration(toLong() * second)
inline val Int.ms get() = Duration(toLong() * milliSecond)
inline val Int.us get() = Duration(toLong() * microSecond)

inline val Long.w get() = Duration(this * week)
inline val Long.d get() = Duration(this * day)
inline val Long.h get() = Duration(this * hour)
inline val Long.min get() = Duration(this * minute)
inline val Long.sec get() = Duration(this * second)
inline val Long.ms get() = Duration(this * milliSecond)
inline val Long.us get() = Duration(this * microSecond)

/**
 * The product is truncated to whole nanoseconds.
 */
inline val Double.sec get() = Duration((this * second).toLong())
inline val Double.min get() = Duration((this * minute).toLong())
inline val Double.h get() = Duration((this * hour).toLong())

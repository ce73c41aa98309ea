/*
 * Formats byte counts and plain counts as short strings in the largest fitting unit, and parses
 * text back into numbers by giving parseNumber each multiplier with its unit words.
 */
package k.common

import java.text.DecimalFormat

val Long.sizeStr get() = sizeStr(this)
val Int.amount get() = amountStr(this.toLong())
val Int.sizeStr get() = sizeStr(this.toLong())

fun sizeStr(size:Long): String {
    return sizeStr(size,
        1125899906842624L to "PB",
        1099511627776 to "TB",
        1073741824L to "GB",
        1048576L to "MB",
        1024L to "KB",
        1L to "b",
        zeroStr = "0 b"
    )
}

fun amountStr(size:Long): String {
    return sizeStr(size,
        1000000000L to "B",
        1000000L to "M",
        1000L to "K",
        1L to "",
        zeroStr = "0"
    )
}

/**
 * Parts must run largest first: the first whose whole quotient is nonzero wins, and quotients
 * under 10 keep one decimal, so 1536 becomes "1.5 KB". Only 0 falls through to zeroStr.
 */
fun sizeStr(size:Long,vararg parts:Pair<Long,String>,zeroStr:String): String {
    for (p in parts) {
        val part = size.toDouble() / p.first.toDouble()
        if(!part.toLong().isZero){
            // trimEnd drops the space before an empty unit, so amountStr(500) gives "500".
            return DecimalFormat(if(part<10) "#.#" else "#").format(part)+(" "+p.second).trimEnd()
        }
    }
    return zeroStr
}


val String.amount get() = parseNumber("amount",this,1000000L.ends(listOf("million","mln","m")),1000L.ends(listOf("thousand","t","kilo","k")))
val String.size get() = parseNumber("data size",this,
    1125899906842624L.ends(listOf("petabytes","pb","p")),
    1099511627776.ends(listOf("terabytes","tb","t")),
    1073741824L.ends(listOf("gigabytes","gb","g")),
    1048576L.ends(listOf("megabytes","mb","m")),
    1024L.ends(listOf("kilobytes","kb","k"))
)

/*
 * Wraps a block of code in retry, timing, staged-logging and error-suppressing helpers. The retry
 * helpers rerun the block after each failure, sleeping for the delay, until it succeeds or the
 * Timer started beforehand passes the timeout. The stage helpers announce a step, run it and
 * report the elapsed time, turning any failure into an Error with an indented message. The mute
 * and softCatch helpers turn failures into null, a fallback value or text.
 */
package k.common

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.UninitializedPropertyAccessException
import org.slf4j.Logger

@Throws
fun softTryProc(timeout: Duration = 5.sec, delay: Duration = 1.sec, proc: () -> Unit): Boolean {
    val timer = Timer()
    while (true) {
        try {
            proc()
            return true
        } catch (e: Throwable) {
            // The timeout is checked only after a failure, so a slow attempt still runs to
            // completion, and the result is false instead of the error.
            if (timer.time > timeout) return false
            delay.sleep()
        }
    }
}

@Throws
fun <T> tryProc(timeout: Duration = 5.sec, delay: Duration = 1.sec, proc: () -> T): T {
    val timer = Timer()
    while (true) {
        try {
            return proc()
        } catch (e: Throwable) {
            // Unlike softTryProc, the last error is rethrown once the timeout has passed.
            if (timer.time > timeout) throw e
            delay.sleep()
        }
    }
}

fun perfCheck(label: String = "", code: () -> Unit): Duration {
    val duration = Duration { code() }
    println(label + duration.str)
    return duration
}

/**
 * Производительность теста
 */
fun perfTest(
        limit: Duration = Duration.ZERO,
        warming: Boolean = false,
        showResults: Boolean = true,
        code: () -> Unit
): Duration {
    val fastMS = 5.ms
    // An explicit request or a nonzero limit under 5 ms triggers one silent warm-up run. That run
    // has a zero limit and no warming, so it never throws and never recurses further.
    if (warming || (!limit.isZero && limit < fastMS)) perfTest(showResults = false, code = code)
    var minCount = 10
    val fastCount = 100
    var totalDuration = Duration.ZERO
    var maxDuration = Duration.NEGATIVE_INFINITE
    var minDuration = Duration.INFINITE
    var seriesCount = 0
    var totalCount = 0
    // Runs continue until minCount runs in a row set no new minimum or maximum. The first run
    // always sets both and resets the count, so at least 11 runs are made. Any run under 5 ms
    // raises the target to 100.
    while (seriesCount < minCount) {
        val duration = Duration { code() }
        totalCount++
        seriesCount++
        if (duration < fastMS) minCount = fastCount
        if (duration > maxDuration) { maxDuration = duration; seriesCount = 0 }
        if (duration < minDuration) { minDuration = duration; seriesCount = 0 }
        totalDuration += duration
    }
    val avgDuration = totalDuration / totalCount
    if (showResults) {
        msgInt("\n==== Performance test ====\n\n", MsgType.Text)
        if (!warming && avgDuration < fastMS) {
            msgInt("The result is unstable because the average duration is less than ${fastMS.str}\n", MsgType.Warning)
        }
        msgInt("Avg: ${avgDuration.str}", MsgType.Info)
        if (limit > 0 && limit >= avgDuration) {
            msgInt(" [$limit passed]", MsgType.Ok)
        }
        msgInt("\nMin: $minDuration\n", MsgType.Ok)
        msgInt("Max: $maxDuration\n\n", MsgType.Error)
        msgInt("Count : $totalCount\n", MsgType.Text)
        msgInt("\n==========================\n\n", MsgType.Text)
    }
    // A zero limit disables the check. Otherwise an average above the limit throws CheckError,
    // after the results have been shown.
    val ok = limit.isZero || limit >= avgDuration
    val error = "Time limit ($limit) exceeded with a value of $avgDuration!"
    if (!ok) throw CheckError(error)
    return avgDuration
}

@Suppress("NestedBlockDepth")
fun <T> stage(
        message: String,
        msgType: MsgType = MsgType.Info,
        logError: Boolean = false,
        errorText: String = "",
        code: () -> T
) : T {
    try {
        Timer().let {
            msg("$message... ".n, msgType)
            val o = code()
            msg("Done (${it.time})".n, MsgType.InfoOk)
            return o
        }
    } catch (e: Throwable) {
        // The failure text starts with "Failed to " and is replaced by errorText when that is not
        // blank. Every newline is then indented by four spaces.
        val text = message.UnTitle.dot.prefix("Failed to ")
        val msg = (
                if (errorText.isBlank()) "\n$text\n${e.str.trim()}"
                else errorText
                ).n.replace("\n", "\n    ")
        if (logError) {
            msg(msg, MsgType.Error)
            e.printStackTrace()
        }
        throw Error(msg)
    }
}

@Throws
@Suppress("NestedBlockDepth")
fun <T> stage(
        message: String,
        log: Logger,
        errors: CopyOnWriteArrayList<String>? = null,
        errorText: String = "",
        code: () -> T
) : T {
    try {
        // This check sits inside the try, so anything it throws is logged and rethrown like a
        // failure of the code.
        message.orThrow("Empty stage message")
        Timer().let {
            log.info("$message... ")
            val o = code()
            log.info("$message: Done (${it.time})")
            return o
        }
    } catch (e: Throwable) {
        val text = message.UnTitle.dot.prefix("Failed to ")
        val msg = (
                errorText.or {
                    "\n$text\n${e.str.trim()}"
                }.n).replace("\n", "\n    ")
        log.error(msg)
        errors?.add(msg)
        throw Error(msg)
    }
}

@Suppress("TooGenericExceptionCaught", "ThrowingExceptionsWithoutMessageOrCause")
inline fun <T> mute(code: () -> T): T? {
    return try {
        code()
    } catch (e: Throwable) {
        // Out-of-memory and uninitialized-property errors still propagate. A block that itself
        // returns null looks the same as a swallowed failure.
        when (e) {
            is OutOfMemoryError -> throw e
            is UninitializedPropertyAccessException -> throw e
            else -> null
        }
    }
}

@Suppress("TooGenericExceptionCaught", "ThrowingExceptionsWithoutMessageOrCause")
inline fun <T> mute(default: (Throwable) -> T, code: () -> T): T {
    return try {
        code()
    } catch (e: Throwable) {
        when (e) {
            is OutOfMemoryError -> throw e
            is UninitializedPropertyAccessException -> throw e
            else -> default(e)
        }
    }
}

/**
 * Returns an empty string when the code completes, or else the thrown error's text from str,
 * trimmed.
 */
fun softCatch(code: () -> Unit) =
        try {
            code()
            ""
        } catch (e: Throwable) {
            e.str.trim()
        }

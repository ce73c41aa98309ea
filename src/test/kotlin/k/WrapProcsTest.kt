/*
 * Tests for the wrapping helpers. These cover retrying until success or timeout, timing a block
 * once or on average against a limit, and console and logger stages. A stage returns the block's
 * value or fails with an Error naming the stage. The last test covers muting errors while still
 * rethrowing some kinds.
 */
package k

import java.util.concurrent.CopyOnWriteArrayList
import k.common.*
import org.slf4j.event.Level
import org.slf4j.helpers.LegacyAbstractLogger
import org.slf4j.helpers.MessageFormatter
import kotlin.test.*

class WrapProcsTest {
    @Test
    fun `retries until the block passes or the timeout runs out`() {
        var calls = 0
        // The block fails twice and passes on the third call, so softTryProc gives true.
        assertTrue(softTryProc(1.sec, 1.ms) { if (++calls < 3) error("not yet") })
        assertEquals(3, calls)
        calls = 0
        // Even with a zero timeout the block runs once.
        assertFalse(softTryProc(Duration.ZERO, 1.ms) { calls++; error("never") })
        assertEquals(1, calls)

        calls = 0
        // tryProc gives the block's value once it passes.
        assertEquals(3, tryProc(1.sec, 1.ms) { if (++calls < 3) error("not yet"); calls })
        // When time runs out, the last failure is thrown.
        assertEquals("last", assertFails { tryProc(10.ms, 1.ms) { error("last") } }.message)
    }

    @Test
    fun `measures time`() {
        assertTrue(perfCheck("sleep: ") { 5.ms.sleep() } >= 5.ms)
        var runs = 0
        val avg = perfTest { runs++; 6.ms.sleep() }
        // perfTest runs the block at least ten times and gives the average time.
        assertTrue(avg >= 6.ms && runs >= 10)
        // A time limit fails with CheckError when the average exceeds it.
        val error = assertFailsWith<CheckError> { perfTest(1.ms) { 6.ms.sleep() } }
        assertTrue(error.message!!.startsWith("Time limit (1 ms) exceeded"))
    }

    @Test
    fun `a console stage gives the value or fails naming the stage`() {
        assertEquals(5, stage("Count") { 5 })
        val error = assertFailsWith<Error> { stage("Load data", logError = true) { error("disk\nfull") } }
        // The message lowercases the stage's first letter and indents each line of the error by
        // four spaces.
        assertEquals("\n    Failed to load data.\n    java.lang.IllegalStateException: disk\n    full\n    ", error.message)
    }

    // Records each logging call as "LEVEL text", with every level enabled.
    private class Recorder : LegacyAbstractLogger() {
        val lines = mutableListOf<String>()
        override fun isTraceEnabled() = true
        override fun isDebugEnabled() = true
        override fun isInfoEnabled() = true
        override fun isWarnEnabled() = true
        override fun isErrorEnabled() = true
        override fun getFullyQualifiedCallerName() = null
        override fun handleNormalizedLoggingCall(level: Level, marker: org.slf4j.Marker?, pattern: String, args: Array<out Any>?, e: Throwable?) {
            lines += "$level ${MessageFormatter.basicArrayFormat(pattern, args)}"
        }
    }

    @Test
    fun `a logger stage logs, keeps its errors and rejects an empty message`() {
        val log = Recorder()
        val errors = CopyOnWriteArrayList<String>()
        assertEquals("ok", stage("Fetch", log, errors) { "ok" })
        // A stage logs its name with "..." first, then "Done (" on success.
        assertEquals("INFO Fetch... ", log.lines[0])
        assertTrue(log.lines[1].startsWith("INFO Fetch: Done ("))
        val error = assertFailsWith<Error> { stage("Parse", log, errors) { error("bad") } }
        // On failure, the message is added to the errors list and logged at ERROR.
        assertEquals(listOf(error.message), errors)
        assertEquals("ERROR ${error.message}", log.lines.last())
        assertTrue(error.message!!.contains("Failed to parse.\n    java.lang.IllegalStateException: bad"))
        // An empty stage message fails with an Error.
        assertTrue(assertFailsWith<Error> { stage("", log) { } }.message!!.contains("Empty stage message"))
    }

    @Test
    fun `errors are swallowed, but not every error`() {
        assertEquals(1, mute { 1 })
        assertNull(mute<Int> { error("x") })
        assertEquals("x", mute({ it.message!! }) { error("x") })
        // OutOfMemoryError and UninitializedPropertyAccessException get past mute, even when a
        // handler is given.
        assertFailsWith<OutOfMemoryError> { mute { throw OutOfMemoryError() } }
        assertFailsWith<UninitializedPropertyAccessException> { mute({ 0 }) { throw UninitializedPropertyAccessException() } }
        assertEquals("", softCatch { })
        // softCatch gives "" on success, otherwise the error text with the trailing newline
        // trimmed.
        assertEquals("java.lang.IllegalStateException: broken", softCatch { error("broken\n") })
    }
}

/*
 * Tests for the tree log and the helpers built on it. They cover staged work and posted children,
 * and status that rises through the parents. They check the text and JSON forms, merging one log
 * into another, the child capacity and error catching. The last two tests cover BackgroundTask
 * runs on start, period and activation, and a Cache that rebuilds after invalidation or expiry.
 */
package k

import java.util.concurrent.atomic.AtomicInteger
import k.common.*
import k.serializing.serialize
import kotlin.concurrent.thread
import kotlin.test.*

class LogTest {
    @Test
    fun `a tree log posts, stages and writes itself`() {
        val log = Log("root")
        // The second argument is the value returned if the stage fails. Here the block succeeds
        // and its 42 is returned.
        val value = log.stage("load", { 0 }) { it.post("step", LogStatus.Success, "line 1\nline 2"); 42 }
        assertEquals(42, value)
        val stage = log.items.single()
        assertEquals(LogStatus.Success, stage.status)
        assertTrue(stage.duration > 0)
        assertEquals("step", stage.items.single().message)
        log.post("slow", LogStatus.Warning)
        // Warning ranks worse than Success, so the root's status rises to Warning.
        assertEquals(LogStatus.Warning, log.status)
        assertNull(log.firstError)
        val text = log.toString().lines()
        // Six lines: root, load, step, the two detail lines of step, and slow. Each level of depth
        // adds two spaces of indent before the status.
        assertEquals(6, text.size)
        assertTrue(text[0].endsWith(" [Warning]    root"))
        assertTrue(text[1].endsWith("   [Success]    load"))
        assertTrue(text[2].endsWith("     [Success]    step"))
        assertEquals(listOf("line 1", "line 2"), text.subList(3, 5).map { it.trim() })
        assertTrue(text[5].endsWith("   [Warning]    slow"))

        val other = Log("other")
        other.post("failed", LogStatus.Error)
        // += takes over the other log's children, not the other log itself, so "failed" appears
        // directly under the root.
        log += other
        assertEquals(LogStatus.Error, log.status)
        assertEquals(listOf("load", "slow", "failed"), log.items.map { it.message })

        val json = log.serialize()
        // capacity, parent and context are not serialized, and only the item that has details
        // writes a details field.
        assertFalse(json.contains("capacity") || json.contains("parent") || json.contains("context"))
        assertTrue(json.contains("\"details\":\"line 1\\nline 2\""))
        assertEquals(1, Regex("details").findAll(json).count())
    }

    @Test
    fun `status rises through the parents, and updateStatus takes the children's`() {
        val log = Log("root")
        val child = log.post("child")
        child.post("bad", LogStatus.Error)
        assertEquals(LogStatus.Error, child.status)
        assertEquals(LogStatus.Error, log.status)
        child.post("fine", LogStatus.Success)
        // Status only rises: a later Success child does not lower Error.
        assertEquals(LogStatus.Error, log.status)
        log.items.clear()
        log.post("info")
        // updateStatus recomputes the status from the current children, so after clearing them it
        // drops back to Info.
        assertEquals(LogStatus.Info, log.updateStatus())
    }

    @Test
    fun `a failing stage posts its error and the next stage is skipped`() {
        val log = Log("root")
        log.stage("first") { }
        // A throwing stage returns its fallback 7 and marks the log FatalError.
        assertEquals(7, log.stage("second", { 7 }) { error("broken") })
        assertEquals(LogStatus.FatalError, log.status)
        val error = log.firstError!!
        assertEquals("java.lang.IllegalStateException: broken", error.message)
        // The details of the posted error hold the stack trace, which names the test class.
        assertTrue(error.details.contains("LogTest"))
        // After a FatalError, later stages are not run or posted and give their fallback.
        assertEquals(0, log.stage("third", { 0 }) { 3 })
        assertEquals(listOf("first", "second"), log.items.map { it.message })
        // stageN gives null when the stage is skipped.
        assertNull(log.stageN("fourth") { 4 })
    }

    @Test
    fun `capacity keeps the newest children`() {
        val log = Log("root")
        // With capacity 2, posting a third child drops the oldest.
        log.capacity = 2
        (1..3).forEach { log.post("$it") }
        assertEquals(listOf("2", "3"), log.items.map { it.message })
    }

    @Test
    fun `catch posts the first error`() {
        val log = Log("root")
        var ran = 0
        // catch runs its blocks in order and stops at the first that throws, so only the first
        // block counts.
        log.catch({ ran++ }, { error("first") }, { ran++ })
        assertEquals(1, ran)
        assertEquals(listOf("java.lang.IllegalStateException: first"), log.items.map { it.message })
        assertEquals(Unit, log.catch { })
        // When the block throws, catch gives the posted LogItem, with Error status.
        assertEquals(LogStatus.Error, (log.catch { error("again") } as LogItem).status)
        // With a default value, a failing block gives that value.
        assertEquals(5, log.catch({ error("x") }, 5))
        // Three posts: "first", "again" and "x".
        assertEquals(3, log.items.size)
    }

    @Test
    fun `getJson escapes and leaves out empty parts`() {
        val log = Log("say \"hi\"\n")
        log.post("tab\there", details = "back\\slash")
        val json = log.getJson()
        // Quotes and newlines in messages are escaped in getJson.
        assertTrue(json.startsWith("{\"msg\":\"say \\\"hi\\\"\\n\",\"time\":"))
        assertTrue(json.contains("\"items\":[{\"msg\":\"tab\\there\",\"details\":\"back\\\\slash\","))
        // details and items each appear once: the root has no details, and the child has no items.
        assertEquals(1, Regex("details").findAll(json).count())
        assertEquals(1, Regex("items").findAll(json).count())
    }

    @Test
    fun `a background task runs at start, on its period and on activation, until stopped`() {
        val log = Log("tasks")
        val periodic = AtomicInteger()
        // After two waitFor calls, at least two runs have been counted.
        val timed = BackgroundTask("timed", log, 20.ms, 1.ms) { periodic.incrementAndGet() }
        timed.waitFor()
        timed.waitFor()
        timed.stop()
        assertTrue(periodic.get() >= 2)

        val runs = AtomicInteger()
        // The one-hour period keeps timed runs out of the test, so the runs come from
        // activate(wait = true). The block posts on the log item it receives.
        val task = BackgroundTask("tick", log, 1.h, 50.ms) { post("run ${runs.incrementAndGet()}") }
        task.activate(wait = true)
        task.activate(wait = true)
        task.stop()
        assertTrue(runs.get() >= 2)
        val root = log.items.first { it.message == "Root of tick" }
        // Each run is logged as an Info item "tick" under "Root of tick", so that count equals the
        // number of runs.
        assertEquals(runs.get(), root.items.count { it.message == "tick" && it.status == LogStatus.Info })
    }

    @Test
    fun `a cache builds once until invalidated or timed out`() {
        var builds = 0
        val cache = Cache { ++builds }
        assertEquals(1, cache.value)
        assertEquals(1, cache.value)
        assertTrue(cache.actual)
        var underLock = false
        // invalidate runs its block under the lock and returns the new generation, 1.
        val generation = cache.invalidate { underLock = true }
        assertTrue(underLock)
        assertEquals(1L, generation)
        assertFalse(cache.actual)
        // A thread reads the value to start the rebuild, and the two waits block until that
        // rebuild is done.
        thread { cache.value }
        cache.waitForGeneration(generation)
        cache.waitForActual()
        assertEquals(2, cache.value)

        var timedBuilds = 0
        // With a 20 ms lifetime the value expires. tryProc polls every 5 ms for up to 5 s until
        // actual turns false.
        val timed = Cache(20.ms) { ++timedBuilds }
        assertEquals(1, timed.value)
        tryProc(5.sec, 5.ms) { check(!timed.actual) }
        assertEquals(2, timed.value)
    }
}

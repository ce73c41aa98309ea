/*
 * Tests for value helpers: writing and reading data sizes and amounts, and parsing, formatting and
 * arithmetic on Duration. They also cover comparing version strings, map helpers that add only
 * missing keys, and file helpers for directories, walking and temporary files.
 */
package k

import java.io.File
import java.nio.file.Files
import k.common.*
import kotlin.test.*

class ValuesTest {
    @Test
    fun `sizes and amounts are written`() {
        // Sizes use 1024 steps: 1536 = 1.5 × 1024.
        assertEquals("1.5 KB", sizeStr(1536))
        assertEquals("15 KB", 15360.sizeStr)
        assertEquals("2 GB", (2 * 1073741824L).sizeStr)
        assertEquals("500", amountStr(500))
        // Amounts use 1000 steps: 2_000_000 gives "2 M".
        assertEquals("2 M", 2_000_000.amount)
        assertEquals("0 b", 0.sizeStr)
        assertEquals("0", amountStr(0))
    }

    @Test
    fun `sizes and amounts are read, decimals included`() {
        // "10 kb" = 10 × 1024 = 10240.
        assertEquals(10240L, "10 kb".size)
        assertEquals(5_000_000L, "5m".amount)
        assertEquals(2 * 1073741824L, "2 gb".size)
        assertEquals(1500L, "1.5k".amount)
        // 1.5 × 1073741824 = 1610612736.
        assertEquals(1610612736L, "1.5 gb".size)
        assertEquals("Invalid data size string", assertFails { "abc".size }.message!!.lines().first())
    }

    @Test
    fun `durations are read, written and compared`() {
        // Duration values are nanoseconds: 1 h 30 m = 5400 s = 5_400_000_000_000 ns.
        assertEquals(5_400_000_000_000L, Duration("1h30m").value)
        assertEquals(2.d, Duration("2 days"))
        assertEquals(500.ms, Duration("500ms"))
        assertEquals(3.min, Duration("3 min"))
        assertEquals(5.min + 30.sec, Duration("5 minutes 30 seconds"))
        // str gives one decimal in the largest unit, while string splits the value across units.
        assertEquals("1.5 m", 90.sec.str)
        assertEquals("1 m 30 s", 90.sec.string)
        // the short string and a decimal comma read back
        assertEquals(90.sec, Duration(90.sec.toString()))
        // A decimal comma reads like a decimal point.
        assertEquals(90.sec, Duration("1,5 m"))
        assertEquals(3.sec, 1.sec + 2.sec)
        assertEquals(1.sec, 3.sec - 2.sec)
        assertEquals(6.sec, 2.sec * 3)
        // Dividing two durations gives a Double ratio.
        assertEquals(1.5, 3.sec / 2.sec)
        assertEquals(500.ms, 1.sec / 2)
        // A Duration also compares with a string and with a nanosecond Long: 1_999_999_999 ns is
        // just under 2 s.
        assertTrue(2.sec > 1.sec && 2.sec > "1s" && 2.sec > 1_999_999_999L)
        assertEquals(2.sec, 1.sec.max(2.sec))
        assertEquals(1.sec, 1.sec.min(2.sec))
        assertEquals(90L, 90.sec.sec)
        // Whole minutes are truncated: 90 s gives 1.
        assertEquals(1L, 90.sec.min)
        assertEquals(2.h, 120L.min)
        assertEquals(90.sec, 1.5.min)
        assertEquals(Duration.ZERO, Duration(java.util.Date(1000), java.util.Date(1000)))
        assertTrue(5.sec.random <= 5.sec)
        // Duration with a block measures how long the block ran.
        val slept = Duration { 20.ms.sleep() }
        assertTrue(slept >= 20.ms)
        // durationStr works on a raw nanosecond count: 100 min gives "1 h 40 m".
        assertEquals("1 h 40 m", 100L.min.value.durationStr(false))
        assertEquals("Invalid duration string", assertFails { Duration("x") }.message!!.lines().first())
    }

    @Test
    fun `versions compare by number`() {
        // Parts compare as numbers, so 10 > 9 even though "10" < "9" as text.
        assertTrue("1.2.10".version compareTo "1.2.9".version > 0)
        assertTrue("1.2.9".version compareTo "1.10".version < 0)
        assertEquals("2.0".version, "2.0".version)
        // Versions compare equal up to the shorter one's length, so the extra ".5" is not
        // compared.
        assertEquals(0, "1.2".version compareTo "1.2.5".version)
        // Non-numeric parts compare as text.
        assertTrue("1.a".version compareTo "1.b".version < 0)
    }

    @Test
    fun `map helpers`() {
        val map = mutableMapOf<String, Int>()
        assertEquals(1, map.ensure("a") { 1 })
        // An existing key keeps its value.
        assertEquals(1, map.ensure("a") { 2 })
        assertEquals(mapOf("a" to 1), map)
        val none: Map<String, Int>? = null
        // ensure on a null map gives a new map with the pair.
        assertEquals(mapOf("a" to 1), none.ensure("a" to 1))
        // ensure does not overwrite an existing key, and it adds a missing one.
        assertEquals(mapOf("a" to 1), mapOf("a" to 1).ensure("a" to 2))
        assertEquals(mapOf("a" to 1, "b" to 2), mapOf("a" to 1).ensure("b" to 2))
        assertEquals(listOf("k=v", "x=y"), mapOf("k" to "v", "x" to "y").pairBy("="))
    }

    @Test
    fun `file helpers`() {
        val root = Files.createTempDirectory("k").toFile()
        // forceDir creates the missing intermediate directories.
        val deep = forceDir(root.path.merge("a/b"))
        assertTrue(deep.isDirectory)
        File(deep, "f.txt").writeText("deep")
        File(root, "g.txt").writeText("top")
        val seen = mutableMapOf<String, String>()
        // forEachFile also reaches files in subdirectories.
        forEachFile(root.path) { name, stream -> seen[File(name).name] = stream.use { String(it.readBytes()) } }
        assertEquals(mapOf("f.txt" to "deep", "g.txt" to "top"), seen)
        assertEquals(listOf("a"), root.dirs.map { it.name })
        assertEquals(listOf("g.txt"), root.files.map { it.name })
        // The tree holds two files, f.txt and g.txt, and the count leaves out the directories a
        // and b.
        assertEquals(2, root.fileTree.size)
        // A missing file reads as "".
        assertEquals("", File(root, "missing").text)
        assertEquals("top", File(root, "g.txt").text)
        assertEquals(File(root, "x").path, root merge File("x"))

        val used = File(root, "used").path
        // useFile deletes the file even when the block throws.
        assertFails { useFile(used) { File(it).writeText("x"); error("fails") } }
        assertFalse(File(used).exists())
        var tmp: File? = null
        // useTmpFile deletes the temporary file after a failing block.
        assertFails { useTmpFile { tmp = it; assertTrue(it.exists()); error("fails") } }
        assertFalse(tmp!!.exists())
        root.deleteRecursively()
    }
}

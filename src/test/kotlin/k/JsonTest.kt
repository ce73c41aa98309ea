/*
 * Tests for the JSON serializer and the loose JSON reader. One fixture carries every supported
 * field kind: text that needs escaping, numbers, Date, Duration, enum, UUID, nested objects,
 * lists, maps and annotated fields. It is written to JSON, checked piece by piece, and read back
 * from a string and from a stream to an equal object. Other tests cover top-level lists, null,
 * @Optional defaults, date offsets and failure messages. The last test reads loose text into a
 * node tree and writes it back as loose text and as strict JSON.
 */
package k

import java.util.Date
import java.util.LinkedList
import java.util.UUID
import k.common.*
import k.serializing.*
import k.serializing.json.*
import kotlin.test.*

enum class Color { Red, Green }

data class Inner(val id: Int, val label: String)

data class Sample(
    val text: String,
    val count: Int,
    val big: Long,
    val small: Short,
    val ratio: Double,
    val flag: Boolean,
    val date: Date,
    val wait: Duration,
    val color: Color,
    val uid: UUID,
    val inner: Inner,
    val tags: List<String>,
    val inners: ArrayList<Inner>,
    val numbers: LinkedList<Int>,
    val scores: Map<String, Int>,
    @Name("renamed") val original: String,
    @Optional("5") val five: Int,
) {
    @Hide val secret = "hidden"
}

data class Defaults(val id: Int, @Optional val tags: List<String>, @Optional val inner: Holder)
data class Holder(val name: String) { constructor() : this("made") }
data class Stamp(@Format("ISO8601-OFFSET") val at: Date)
data class Boxed(val flag: Boolean?, val big: Long?, val ratio: Double?, val tiny: Byte, val longs: List<Long>)
data class Tagged(val tags: Set<String>)

class JsonTest {
    /**
     * The text holds a newline, tab, quote and backslash to exercise escaping. 1L shl 40 =
     * 1099511627776 does not fit in an Int. The UUID is random on each run, so no assertion uses
     * its text.
     */
    private val sample = Sample(
        "line 1\n\t\"quoted\" \\ end", 3, 1L shl 40, 7, 1.5, true, Date(1_700_000_000_123), 90.sec, Color.Green,
        UUID.randomUUID(), Inner(1, "one"), listOf("a", "b c"), arrayListOf(Inner(2, "two"), Inner(3, "three")),
        LinkedList(listOf(4, 5)), mapOf("z" to 26, "a" to 1), "name", 5,
    )

    @Test
    fun `an object goes to JSON and back`() {
        val json = sample.serialize()
        assertTrue(json.startsWith("{\"text\":\"line 1\\n\\t\\\"quoted\\\" \\\\ end\",\"count\":3,\"big\":1099511627776,\"small\":7,"))
        // 90 seconds is written as 90000000000, its nanosecond count, and the enum is written by
        // name.
        assertTrue(json.contains(",\"wait\":90000000000,\"color\":\"Green\","))
        assertTrue(json.contains(",\"inner\":{\"id\":1,\"label\":\"one\"},\"tags\":[\"a\",\"b c\"],\"inners\":[{\"id\":2,"))
        // Map keys come out sorted ("a" before "z", although "z" was given first). The closing
        // brace right after "renamed" shows that five and secret are not written.
        assertTrue(json.contains(",\"scores\":{\"a\":1,\"z\":26},\"renamed\":\"name\"}"))
        assertFalse(json.contains("five") || json.contains("secret"))
        assertEquals(sample, json.deSerialize<Sample>())
        assertEquals(sample, json.byteInputStream().deSerialize<Sample>())
        val boxed = Boxed(true, 5L, 0.5, 7, listOf(1L, 2L))
        // Nullable boxed fields and a Byte are written as plain numbers.
        assertTrue(boxed.serialize().run { contains("\"flag\":true,\"big\":5,") && endsWith("\"tiny\":7,\"longs\":[1,2]}") })
        assertEquals(boxed, boxed.serialize().deSerialize<Boxed>())
        // A Set is written as a JSON array.
        assertEquals("{\"tags\":[\"a\",\"b\"]}", Tagged(setOf("a", "b")).serialize())
    }

    @Test
    fun `lists, nulls and defaults`() {
        val list = listOf(Inner(3, "a"), Inner(4, "b"))
        assertEquals("[{\"id\":3,\"label\":\"a\"},{\"id\":4,\"label\":\"b\"}]", list.serialize())
        assertEquals(list, list.serialize().deSerialize<List<Inner>>())
        assertEquals("{}", null.serialize())
        // A missing @Optional list becomes empty. A missing @Optional object is built through the
        // no-argument constructor, which gives Holder("made").
        assertEquals(Defaults(1, listOf(), Holder("made")), "{\"id\":1}".deSerialize<Defaults>())
        // The +01:00 offset is subtracted, so the instant is one hour before the written clock
        // time: exactly 1_700_000_000_000 ms.
        assertEquals(Date(1_700_000_000_000), "{at: \"2023-11-14T23:13:20+01:00\"}".deSerialize<Stamp>().at)
    }

    @Test
    fun `a missing field or an unknown enum value fails, naming it`() {
        // The failure names the missing field.
        assertTrue(assertFails { "{\"id\":1}".deSerialize<Inner>() }.message!!.contains("label not found"))
        val json = sample.serialize().replace("\"Green\"", "\"Blue\"")
        assertTrue(assertFails { json.deSerialize<Sample>() }.message!!.contains("Blue is not part of class k.Color"))
    }

    @Test
    fun `loose text reads into a tree`() {
        // Loose syntax: names need no quotes, and colons and commas may be left out.
        val root = ResistantJson("Name: \"a b\", count 5 inner { x \"1\\n2\" } list [1 two {y 3}]").root as JsonObject
        assertEquals("a b", root["name"]!!.value)
        // Lookup by name ignores case ("name" finds "Name", "COUNT" finds "count").
        assertEquals("5", root["COUNT"]!!.value)
        assertEquals("1\n2", (root["inner"] as JsonObject)["x"]!!.value)
        // An object inside an array has an empty value.
        assertEquals(listOf("1", "two", ""), (root["list"] as JsonArray).items.map { it.value })
        assertNull(root["missing"])
        // toString puts each item on its own line with no indent and quotes a value only where
        // needed.
        assertEquals("{\nName \"a b\"\ncount 5\ninner {\nx \"1\\n2\"\n}\nlist [\n1\ntwo\n{\ny 3\n}\n]\n}", root.toString())
        val json = "{\n\"Name\": \"a b\",\"count\": \"5\",\"inner\": {\n\"x\": \"1\\n2\"\n},\"list\": [\"1\",\"two\",{\n\"y\": \"3\"\n}]\n}"
        // toJson quotes every name and value, so the number 5 becomes the string "5".
        assertEquals(json, root.toJson())
        assertEquals(root.toString(), JsonNode.parse(root.toString()).toString())

        // Text with no items still gives a root holding one item named Content.
        assertEquals("Content", (ResistantJson(" , ").root as JsonObject).items.single().name)
        // Text that goes on after a closed top-level object fails with CheckError.
        assertFailsWith<CheckError> { ResistantJson("{a 1} b 2") }
        // stray closers and a colon in a list are passed over
        org.junit.jupiter.api.assertTimeoutPreemptively(java.time.Duration.ofSeconds(5)) {
            // The preemptive timeout makes a reader that loops on stray closers fail instead of
            // hanging.
            assertEquals("1", (ResistantJson("{a 1}}").root as JsonObject)["a"]!!.value)
            assertEquals("", (ResistantJson("{a ]}").root as JsonObject)["a"]!!.value)
            assertEquals(listOf("a", "1"), (ResistantJson("[a: 1]").root as JsonArray).items.map { it.value })
        }
    }
}

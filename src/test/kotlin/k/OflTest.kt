/*
 * Tests for OFL trees and for mapping objects to and from them. A hand-built tree checks its
 * indented fmt form and its one-line str form. Both forms must read back to the same text, and the
 * tests also cover path lookup ignoring case and a deep clone. Other tests write a class into OFL
 * and read it back, read sections found by path, report missing fields with their path, and read a
 * key=value env file into a class.
 */
package k

import k.common.*
import k.ofl.*
import k.serializing.*
import kotlin.test.*

data class Server(val host: String, val port: Int)
data class Config(
    val name: String,
    val port: Int,
    val ratio: Double,
    val debug: Boolean,
    val color: Color,
    val wait: Duration,
    val server: Server,
    val tags: List<String>,
    val servers: List<Server>,
    val limits: Map<String, Int>,
    val extra: OFL,
    @Optional("9") val retries: Int,
)
data class Env(val port: Int, val timeout: Duration, val name: String)

class OflTest {
    @Test
    fun `OFL text reads back what it writes`() {
        val ofl = OFL()
        ofl.add("name", "two words")
        // An empty name and an empty value are each written as "".
        ofl.add("", "")
        val db = ofl.forceObj("db")
        db.add("url", "jdbc:x, \"y\"\n{z}")
        db.forceArr("hosts").add("", "a")
        // forceArr returns the existing "hosts" array, so both items go into the same array.
        db.forceArr("hosts").add(OflObject("")).add("b", "1")
        // forceObj matches names ignoring case and returns the same object.
        assertSame(db, ofl.forceObj("DB"))
        // fmt indents each level by two more spaces, and array items are written without names.
        assertEquals("name \"two words\"\n\"\" \"\"\ndb {\n  url \"jdbc:x, \\\"y\\\"\\n{z}\"\n  hosts [\n    a\n    {\n      b 1\n    }\n  ]\n}", ofl.fmt)
        assertEquals("name \"two words\" \"\" \"\" db { url \"jdbc:x, \\\"y\\\"\\n{z}\" hosts [ a { b 1 } ] }", ofl.str)
        // Both the multi-line and the one-line forms read back to the same tree.
        assertEquals(ofl.fmt, OFL(ofl.fmt).fmt)
        assertEquals(ofl.fmt, OFL(ofl.str).fmt)
        assertEquals("    url \"jdbc:x, \\\"y\\\"\\n{z}\"", db.childFmt("    ").lines().first())

        val hosts = ofl.find("db.hosts") as OflArray
        assertEquals("db.hosts", hosts.path)
        assertEquals("1", ofl.getOrNull("Db.Hosts")!!.let { (it as OflObject).items[1] as OflObject }.items.single().value)
        assertNull(ofl.getOrNull("db.none"))
        // A path through a property, not an object, gives null.
        assertNull(ofl.find("name.sub"))
        val copy = ofl.clone
        copy.forceObj("db").add("more", "1")
        // The clone is deep: adding to the copy leaves the original unchanged.
        assertTrue(copy.fmt.contains("more") && !ofl.fmt.contains("more"))
        assertTrue(OFL("").items.isEmpty())
    }

    @Test
    fun `objects go into OFL and back`() {
        val config = Config("svc", 8080, 0.5, true, Color.Red, 90.sec, Server("h", 1), listOf("a", "b c"),
            listOf(Server("x", 2), Server("y", 3)), mapOf("cpu" to 2), OFL("a 1 b { c 2 }"), 9)
        val ofl = OFL()
        ofl += config
        assertEquals("servers {\n  x {\n    port 2\n  }\n  y {\n    port 3\n  }\n}", ofl.childFmt("").lines().subList(14, 22).joinToString("\n"))
        // retries equals its @Optional default 9, so it is not written.
        assertFalse(ofl.fmt.contains("retries"))
        val back = ofl.deSerialize<Config>()
        // OFL does not override equals, so extra would compare by identity. The test swaps it in
        // and compares its fmt separately.
        assertEquals(config, back.copy(extra = config.extra))
        assertEquals(config.extra.fmt, back.extra.fmt)
        assertEquals(config, OFL(ofl.str).deSerialize(Config::class.java).let { it as Config }.copy(extra = config.extra))
    }

    @Test
    fun `sections, missing fields and defaults`() {
        val ofl = OFL("app { server { host h port 1 } } bad { host h }")
        assertEquals(Server("h", 1), ofl.deSerialize<Server>("app.server"))
        assertEquals(Server("h", 1), (ofl.find("app.server") as OflObject).deSerialize(Server::class.java))
        // The failure names the full path of the missing field.
        assertTrue(assertFails { ofl.deSerialize<Server>("bad") }.message!!.contains("bad.port not found"))
        assertTrue(assertFails { (ofl.find("bad") as OflObject).deSerialize(Server::class.java) }.message!!.contains("bad.port not found"))
    }

    @Test
    fun `an env file reads into a class`() {
        useTmpFile { file ->
            file.writeText("PORT=80\nname = my app\n\nTIMEOUT=1.5m\nPORT=8080\n")
            assertEquals(Env(8080, 90.sec, "my app"), env(file.path).deSerialize<Env>())
        }
    }
}

package k.common

import java.io.File

import k.ofl.OFL

/**
 * Reads key=value lines into a new OFL; for a repeated key, the later line wins.
 */
fun env(path: String) = OFL().also { ofl ->
    File(path).text.lines().associate {
        it.substringBefore('=').trim() to it.substringAfter('=').trim()
    }.forEach { (key, value) ->
        ofl.add(key, value)
    }
}

/*
 * Helpers for walking, creating, reading, listing and cleaning up files and directories. Missing
 * files and directories give empty text or empty lists instead of errors.
 */
package k.common

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

typealias file = File
typealias path = Path

inline fun forEachFile(dir: String, code: (name: String, stream: InputStream) -> Unit) {
    // Each regular file is opened as a new stream and handed to code, which gets it unclosed.
    Files.walk(Path.of(dir)).iterator().forEach {
        // the walk also yields directories, which cannot be opened as streams
        if (!Files.isRegularFile(it)) return@forEach
        val name = it.toString()
        code(name, FileInputStream(file(name)))
    }
}

fun forceDir(dir: String) = file(dir).force()

/**
 * Creates the directory and any missing parents, and returns its canonical absolute path.
 */
fun file.force() = canonicalFile.absoluteFile.also {
    if (!it.exists()) it.mkdirs().orThrow("Failed to create $it")
}

/**
 * The file is deleted after code runs, even if code throws.
 */
inline fun useFile(fileName: String, code: (fileName: String) -> Unit) {
    try {
        code(fileName)
    } finally {
        if (file(fileName).exists())
            file(fileName).delete()
    }
}

/**
 * Creates an empty file named ID in the system temp directory and deletes it when code finishes or
 * throws.
 */
inline fun <T> useTmpFile(code: (file) -> T): T {
    val f = file(System.getProperty("java.io.tmpdir"), ID)
    return try {
        f.createNewFile().orThrow("Failed to create $f")
        code(f)
    } finally {
        if (f.exists()) f.delete()
    }
}

val file.text get() = if (exists()) readText() else ""

/**
 * Returns direct children only.
 */
val file.dirs get() = if (!exists() || !isDirectory) emptyList<file>() else listFiles()?.filter { it.isDirectory } ?: emptyList()
val file.files get() = if (!exists() || !isDirectory) emptyList<file>() else listFiles()?.filter { it.isFile } ?: emptyList()
/**
 * Recurses into subdirectories.
 */
val file.fileTree get() = if (!exists()) emptyList<path>() else Files.walk(toPath()).filter { Files.isRegularFile(it) }.toList()

/**
 * Joins the suffix onto this path as a child entry.
 */
fun String.merge(suffix: String) = file(this, suffix).path
fun file.merge(suffix: String) = file(this, suffix).path
infix fun file.merge(suffix: file) = file(this, suffix.path).path

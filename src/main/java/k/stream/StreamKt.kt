/*
 * Reads the stream to its end and decodes the bytes as UTF-8.
 */
package k.stream

import java.io.InputStream

val InputStream.text get() = readBytes().toString(Charsets.UTF_8)

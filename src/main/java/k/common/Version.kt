/*
 * Gives strings a version view and compares dotted versions part by part, reading each part as a
 * number where it can and as text otherwise. Only the parts both versions have are compared, so
 * equals and the hash follow compareTo.
 */
package k.common

import kotlin.math.min

val String.version get() = Version(this)

class Version(val value: String) {

    override fun equals(other: Any?) =
            if (other is Version) compareTo(other) == 0
            else compareTo(other.str.version) == 0

    infix fun compareTo(version: Version): Int {
        val currentParts = value.split('.')
        val otherParts = version.value.split('.')
        // Extra trailing parts are ignored, so "1.2" and "1.2.5" compare as 0.
        val commonLen = min(otherParts.size, currentParts.size)
        for ((index, part) in currentParts.take(commonLen).withIndex()) {
            // Numeric parts are compared by value, anything else as text
            val diff = try {
                part
                        .replace("_", "")
                        .trim { it !in "-0123456789." }
                        .replace(',', '.')
                        .toDouble().int -
                        otherParts[index]
                                .replace("_", "")
                                .trim { it !in "-0123456789." }
                                .replace(',', '.')
                                .toDouble().int
            } catch (e: Exception) {
                part.compareTo(otherParts[index])
            }
            if (diff != 0) {
                return diff
            }
        }
        return 0
    }

    // Equal versions share their first part, so the hash is taken from it, read as compareTo reads it.
    override fun hashCode() = value.split('.').first().let { part ->
        try { part.replace("_", "").trim { it !in "-0123456789." }.replace(',', '.').toDouble().int }
        catch (e: Exception) { part.hashCode() }
    }

}

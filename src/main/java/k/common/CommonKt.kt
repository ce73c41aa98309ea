package k.common

import java.util.UUID

class CheckError(message: String) : Exception(message)

/**
 * null, false and "" fail with CheckError(message); anything else is returned as it is.
 */
fun <T> T?.orThrow(message: String): T = if (this == null || this == false || this == "") throw CheckError(message) else this

fun String?.mustBeFound(what: String) = this ?: throw CheckError("$what not found")

val Any?.isNull get() = this == null

fun notImplemented(): Nothing = throw NotImplementedError()

val Throwable.fmtStackTrace get() = stackTraceToString()

val ID get() = UUID.randomUUID().toString()
val zeroID = UUID(0L, 0L)

@Suppress("UNCHECKED_CAST")
fun <T> cast(value: Any?) = value as T

/**
 * A new instance through the public constructor that takes as many arguments as given.
 */
fun create(clazz: Class<*>, args: Array<Any>): Any = clazz.constructors.first { it.parameterCount == args.size }.newInstance(*args)

fun invoke(clazz: Class<*>): Any = clazz.getConstructor().newInstance()

class Timer {
    @Volatile private var start = System.nanoTime()
    val time get() = Duration(System.nanoTime() - start)
    fun reset() { start = System.nanoTime() }
}

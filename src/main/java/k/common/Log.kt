package k.common

import k.parallels.Sync

enum class MsgType { Text, Info, InfoOk, Ok, Warning, Error }

/**
 * Writes the text to the console as it is: callers add their own line ends.
 */
fun msg(text: String, type: MsgType) = msgInt(text, type)
fun msgInt(text: String, type: MsgType) = print(text)

/**
 * Ordered best to worst, so a log's status compares with < and >.
 */
enum class LogStatus(val type: MsgType) {
    Success(MsgType.Ok), Info(MsgType.Info), Stage(MsgType.Info), Warning(MsgType.Warning), Error(MsgType.Error), FatalError(MsgType.Error);

    val isEnough get() = this <= Warning
}

/**
 * Shared by a whole log tree.
 */
class LogContext {
    val sync = Sync()
}

/**
 * The root of a log tree.
 */
class Log(message: String) : LogItem(null, LogContext(), message, "", LogStatus.Info, 100, 0L)

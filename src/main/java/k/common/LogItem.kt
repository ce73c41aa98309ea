/*
 * Keeps a tree of log entries, each with a message, details, status, start time, duration and a
 * bounded list of children. post builds a child that shares this item's context and capacity,
 * prints it through msg, then inside context.sync raises statuses up the parent chain and appends
 * the child. The catch and stage helpers run code and turn a thrown error into an Error or
 * failStatus child; stageN skips its work once the status is already above enough. updateStatus,
 * firstError and getJson read the tree inside context.sync.read, and toString renders it as
 * indented text.
 */
package k.common

import java.util.Date
import java.util.LinkedList
import k.serializing.Hide
import k.serializing.Optional

/**
 * This constructor leaves parent unset and the lateinit context uninitialized, so calling post,
 * catch, stage, updateStatus, firstError or getJson on an item built only this way throws.
 */
open class LogItem internal constructor(
    val message: String,
    @Optional val details: String,
    status: LogStatus,
    time: Long,
    duration: Long,
    val items: LinkedList<LogItem>
) {


    var status = status
        private set
    var time = time
        private set
    var duration = duration
        private set

    @Hide private var parent: LogItem? = null
    @Hide private lateinit var context: LogContext
    /**
     * post copies capacity into each child, and it limits how many children that child keeps.
     */
    @Hide var capacity: Short = 100


    internal constructor(
        parent: LogItem?,
        context: LogContext,
        message: String,
        details: String,
        status: LogStatus,
        capacity: Short,
        duration: Long
    ) : this(message, details, status, System.currentTimeMillis(), duration, LinkedList<LogItem>()) {
        this.parent = parent
        this.context = context
        this.capacity = capacity
    }


    // установит статус у всех родительских итемов, если текущий статус ниже заданного
    private fun propagateStatus(status: LogStatus) {
        // Statuses only ever go up here: for example, a Warning under an Error parent leaves the
        // parent unchanged, and the climb stops there.
        if (this.status < status) {

            this.status = status

            parent?.propagateStatus(status)

        }

    }


    /**
     * The status becomes the maximum of the children's recomputed statuses, so it can drop below
     * its own earlier value; it stays unchanged only when there are no children.
     */
    fun updateStatus() : LogStatus {
        status = context.sync.read {
            items.maxOfOrNull { it.updateStatus() }
        } ?: status
        return status
    }


    // уровень вложенности
    val level: Int get() { return 1+(parent?.level ?: -1)}


    fun post(message: String, status: LogStatus = LogStatus.Info, details: String = ""): LogItem {
        val result = LogItem(
            parent = this,
            context = context,
            message= message,
            details = details,
            status = status,
            capacity = capacity,
            0L
        )
        msg(result.toString().n, status.type)

        context.sync {
            propagateStatus(status)
            items.add(result)
            // With capacity 100, adding a 101st child drops the oldest one.
            if (items.size>capacity) items.removeFirst()
        }

        return result
    }


    /**
     * Only value's children are merged in, not value itself, so its message is lost while its
     * status still propagates.
     */
    operator fun plusAssign(value: LogItem) {

        context.sync {
            propagateStatus(value.status)

            items.addAll(value.items)
            while (items.size>capacity) items.removeFirst()

        }

    }


    /**
     * The lambdas run in order; the first failure posts an Error without details and skips the
     * rest.
     */
    fun `catch`(vararg code: () -> Unit)  {
        for (lambda in code) try {
            lambda()
        } catch (e: Throwable) {
            post(e.str, LogStatus.Error)
            return
        }
    }


    /**
     * Returns Unit on success, or the posted error item on failure.
     */
    fun `catch`(code: () -> Unit): Any = try {
        code()
    } catch (e: Throwable) {
        post(e.str, LogStatus.Error, e.fmtStackTrace)
    }


    fun <T> `catch`(code: () -> T, o: T): T = try {
        code()
    } catch (e: Throwable) {
        post(e.str, LogStatus.Error, e.fmtStackTrace)
        o
    }


    fun stage(
        desc: String,
        enough: LogStatus = LogStatus.Warning,
        failStatus: LogStatus = LogStatus.FatalError,
        code: (LogItem) -> Unit) { stageN(desc, { null }, enough, failStatus, code) }



    fun <T: Any> stage(
        desc: String,
        default: ()->T,
        enough: LogStatus = LogStatus.Warning,
        failStatus: LogStatus = LogStatus.FatalError,
        code: (LogItem) -> T
    ): T = stageN(desc, default, enough, failStatus, code)!!


    fun <T: Any> stageN(
        desc: String,
        default: ()->T? = {null},
        enough: LogStatus = LogStatus.Warning,
        failStatus: LogStatus = LogStatus.FatalError,
        code: (LogItem) -> T?
    ): T? {
        // If the status is above enough, nothing is posted and default supplies the result.
        if (status>enough) {
            return default()
        }
        // Posting a Stage raises the ancestors to at least Stage. The child is then set directly
        // to Success without propagating, and only a failure post raises the chain to failStatus.
        val log = post(desc, LogStatus.Stage)
        log.status = LogStatus.Success
        val start = System.nanoTime()
        try {
            val result = code(log)
            // duration is in nanoseconds, while time is in milliseconds.
            log.duration = System.nanoTime()-start
            return result
        } catch (e: Throwable) {
            log.duration = System.nanoTime()-start
            log.post(e.str, failStatus, e.fmtStackTrace)
        }
        // Only reached after an exception.
        return default()
    }


    /**
     * Descends through the first child whose status is not isEnough and returns the deepest such
     * item; it returns this when no child qualifies and its own status is not isEnough, and null
     * otherwise.
     */
    val firstError: LogItem? get() {
        context.sync.read {
            var result: LogItem? = null
            val errors = items.iterator()
            while (result==null && errors.hasNext()) {
                val issue = errors.next()
                result = if (issue.status.isEnough) null else issue.firstError
            }
            if (result!=null) return result
        }
        return if (status.isEnough) null else this
    }


    private val prefixStr: String get() {
        // Indents two spaces per nesting level and pads the status to ten characters.
        return "${(Date(time)).asDateTimeStr} ${' '.pad(level*2)}[${status}]${' '.pad(10-status.str.length)}"
    }

    /**
     * One character longer than the prefix, so continuation lines line up under the message.
     */
    private val prefixSpace: String get() { return ' '.pad(prefixStr.length+1) }

    override fun toString(): String {
        return ("${prefixStr} ${message}\n" +
                prefixSpace.and(details.replace("\n", "\n${prefixSpace}")).and("\n") +
                items.joinToString("\n") { "$it" }).trimEnd()
    }


    // экранирует строку для вставки внутрь JSON-литерала
    private fun String.jsonEscaped(): String = buildString {
        for (c in this@jsonEscaped) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }


    fun getJson(): String {
        context.sync.read {
            // The items and details keys are written only when they are non-empty; status is
            // written unescaped, and time and duration are numbers.
            val childs = items.isNotEmpty().accept { ",\"items\":[${items.joinToString(",") { it.getJson() }}]" }
            return "{\"msg\":\"${message.jsonEscaped()}\"${(details.length > 0).accept(",\"details\":\"${details.jsonEscaped()}\"")},\"time\":${time},\"status\":\"${status}\",\"duration\":${duration}${childs}}"
        }
    }


}

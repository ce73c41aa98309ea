/*
 * Wraps a signed nanosecond count, built from text, a timed block or two dates. It offers unit
 * getters, arithmetic and comparisons on the raw Long, and formatting through durationStr.
 */
package k.common

import java.util.Date
import java.util.concurrent.TimeUnit

class Duration(val value:Long){
    companion object{
        val ZERO=Duration(0)
        val INFINITE=Duration(Long.MAX_VALUE)
        val NEGATIVE_INFINITE=Duration(Long.MIN_VALUE)
        val ATOM=1L
    }

    /**
     * Integer division truncates toward zero, so partial units are dropped.
     */
    val us get()= value / microSecond
    val ms get()= value / milliSecond
    val sec get()= value / second
    val min get()= value / minute
    val hours get()= value / hour
    val days get()= value / day
    val months get()= value / month

    val isZero get() = value==0L
    val isPositive get() = value > 0L
    val isNegative get() = value < 0L

    operator fun minus(duration:Duration) = Duration(value-duration.value)
    operator fun plus(duration:Duration) = Duration(value+duration.value)
    /**
     * Adds whole milliseconds to the Date's epoch time; the sub-millisecond part is lost.
     */
    operator fun plus(time:Date) = Date(this.ms+time.time)
    operator fun plus(duration:Long) = Duration(value+duration)
    operator fun div(divider:Long)= Duration(value/divider)
    operator fun div(divider:Double)= Duration((value / divider).toLong())
    operator fun div(divider:Int)= Duration(value/divider)
    /**
     * Gives a plain ratio: 3 s over 2 s yields 1.5.
     */
    operator fun div(duration: Duration) = value.toDouble()/duration.value
    operator fun times(multiplicator:Long)= Duration(value*multiplicator)
    operator fun times(multiplicator:Int)= Duration(value*multiplicator)
    operator fun times(multiplicator:Double)= Duration((value*multiplicator).long)
    operator fun compareTo(duration:Duration) = if(duration.value==value) 0 else if(duration.value>value)-1 else 1
    operator fun compareTo(duration:Long) = if(duration==value) 0 else if(duration>value)-1 else 1
    operator fun compareTo(duration:String) = this.compareTo(Duration(duration))
    /**
     * A Duration also equals a raw Long, Int or Byte holding the same nanosecond count, and
     * hashCode matches that Long's.
     */
    override fun equals(other:Any?):Boolean=when(other){
        is Long->other==value
        is Int->other.toLong()==value
        is Byte->other.toLong()==value
        is Duration->other.value==value
        else->false
    }
    fun max(value: Duration):Duration{
        return if(this.value>value.value) this else value
    }
    fun min(value: Duration):Duration{
        return if(this.value<value.value) this else value
    }


    override fun toString() = str
    val str get() = value.durationStr(true)
    val string get() = value.durationStr(false)
    val duration get() = java.time.Duration.ofNanos(value)
    /**
     * Does nothing below one millisecond and drops any sub-millisecond remainder, so a tiny
     * BackgroundTask debounce makes its loop spin without sleeping.
     */
    fun sleep(){
        if(ms>=1)Thread.sleep(ms)
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    constructor(str:String):this(str.nanos)

    constructor(code:()->Unit):this(kotlin.run{val start=System.nanoTime();code();System.nanoTime()-start})

    constructor(date:Date):this(Date(),date)

    /**
     * Uses the absolute difference at millisecond precision, so the result is never negative and
     * the order of the dates does not matter.
     */
    constructor(someTime:Date,anotherTime:Date):this(TimeUnit.MILLISECONDS.toNanos(Math.abs(someTime.time - anotherTime.time)))

    /**
     * Picks uniformly from 0 to value inclusive; a negative value gives an empty range, which
     * random() rejects with an exception.
     */
    val random get() = Duration((0..value).random())
}

/*
 * Runs code over and over on a virtual thread. After each run it waits until the period passes or
 * activate bumps the generation, then sleeps in debounce steps until activations stop; stop clears
 * active, interrupts and joins.
 */
package k.common

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import k.parallels.Sleepy

class BackgroundTask(desc:String,parentLog:LogItem,period:Duration, debounce:Duration, code:LogItem.()->Unit){

    val log = parentLog.post("Root of $desc")

    private val generation = AtomicInteger(0)
    private val active = AtomicBoolean(true)
    private val sleepy = Sleepy()

    private val thread = Thread.startVirtualThread {
        while (active.get()) {
            // The generation is read before the run, so an activation that arrives during the run
            // ends the wait after one debounce step and causes another run.
            val startGeneration = generation.get()
            log.stage(desc) { it.code() }
            mute {
                sleepy.wakeUp()
                val timer = Timer()
                do {
                    deBounce(debounce)
                } while (
                    active.get()
                    && startGeneration == generation.get()
                    && timer.time < period
                )
            }
        }
    }

    // Keeps sleeping while new activations keep arriving within one period
    private fun deBounce(period:Duration){
        do {
            val startGeneration = generation.get()
            period.sleep()
        } while (active.get() && startGeneration != generation.get())
    }

    /**
     * Only bumps the counter; the worker sees it at its next debounce check.
     */
    fun activate(wait:Boolean=false){
        generation.incrementAndGet()
        if(wait)waitFor()
    }
    fun waitFor(){
        sleepy.waitFor()
    }
    fun stop(){
        active.set(false)
        thread.interrupt()
        thread.join()
    }

}

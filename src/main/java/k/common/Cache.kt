/*
 * Lazily builds a value under a lock and rebuilds it on the next read once the timeout passes or
 * invalidate bumps the generation; committed records the generation that each build covered.
 */
package k.common

import java.util.concurrent.atomic.AtomicLong
import k.parallels.Sync

class Cache<T: Any>(
    private val timeout:Duration= Duration.INFINITE,
    private val builder: () -> T
) {

    private val timer=Timer()
    private val generation=AtomicLong(0L)
    private val committed=AtomicLong(-1L)
    private val sync=Sync()

    private lateinit var cachedValue:T

    val value:T get() {
        sync {
            if(!actual){
                val actualGeneration=generation.get()
                cachedValue=builder()
                timer.reset()
                committed.set(actualGeneration)
            }
            return cachedValue
        }
    }

    /**
     * committed starts at -1, so the first read always builds.
     */
    val actual get() = timer.time <= timeout && generation.get() <= committed.get()

    fun invalidate(code:()->Unit={}):Long{
        sync{
            code()
            return generation.incrementAndGet()
        }
    }

    /**
     * Only polls: another caller must read value before a rebuild happens.
     */
    fun waitForActual(){
        while(!actual) {
            Thread.sleep(10)
        }
    }

    fun waitForGeneration(generation:Long){
        while(committed.get()<generation) Thread.sleep(10)
    }

}

package k.parallels

import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write

/**
 * A reentrant read/write lock: invoke runs the code under the write lock, read under the read lock.
 */
class Sync {
    @PublishedApi internal val lock = ReentrantReadWriteLock()
    inline operator fun <T> invoke(code: () -> T): T = lock.write(code)
    inline fun <T> read(code: () -> T): T = lock.read(code)
}

/**
 * waitFor blocks until the next wakeUp.
 */
class Sleepy {
    private val lock = ReentrantLock()
    private val woken = lock.newCondition()
    private var generation = 0L

    fun waitFor() = lock.withLock {
        val start = generation
        while (start == generation) woken.await()
    }

    fun wakeUp() = lock.withLock {
        generation++
        woken.signalAll()
    }
}

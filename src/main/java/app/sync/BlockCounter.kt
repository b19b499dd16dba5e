/*
 * Keeps a count of active blocks, with each change made under the instance's own monitor. tryBlock
 * refuses once closed and otherwise increments. unblock decrements and throws
 * IllegalStateException if the count drops below zero.
 */
package app.sync

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class BlockCounter(private val closeAction: () -> Unit) {
    private val blockCount = AtomicInteger(0)
    private val closed = AtomicBoolean(false)

    private val isClosed
        get() = closed.get()

    fun tryBlock(): Boolean = synchronized(this) {
        if (isClosed) false else run {
            blockCount.incrementAndGet()
            true
        }
    }

    fun unblock() = synchronized(this) {
        blockCount.decrementAndGet()
        check(blockCount.get() >= 0) { "Unbalanced call to unblock() detected." }
    }
}

/*
 * Serializes work on a file name within the process: every FileMutex built for the same name gets
 * the same ReentrantLock from the companion map. withLock runs onLocked while holding that lock,
 * and when syncSafe is set it wraps the call in the per-name counter's tryBlock and unblock. A
 * failure before the counter step finishes goes to onLockError, later failures propagate
 * unchanged, and the lock is released in every case.
 */
package app.sync

import java.util.concurrent.locks.ReentrantLock

class FileMutex(
    filename: String,
    syncSafe: Boolean,
) {
    private val lock = lockFor(filename)
    private val counter = if (syncSafe) counterFor(filename) else null

    fun <T> withLock(
        onLocked: () -> T,
        onLockError: (Throwable) -> Nothing,
    ): T {
        lock.lock()
        var entered = false
        return try {
            counter?.tryBlock()
            entered = true
            try {
                onLocked()
            } finally {
                counter?.unblock()
            }
        } catch (t: Throwable) {
            // Only failures while acquiring the counter go to onLockError
            if (entered) {
                throw t
            }

            onLockError(t)
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private val lockMap = mutableMapOf<String, ReentrantLock>()

        private fun counterFor(filename: String) = FileBlockCounter(filename)

        private fun lockFor(filename: String) =
            synchronized(this) {
                lockMap.getOrPut(filename) {
                    ReentrantLock()
                }
            }
    }
}

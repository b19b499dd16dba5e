/*
 * Re-exports kotlinx's ThreadLocal.asContextElement for internal use and reports the current
 * thread's id.
 */
package app.sync

import kotlinx.coroutines.asContextElement as threadContextElement
import kotlin.coroutines.CoroutineContext

internal fun <T> ThreadLocal<T>.asContextElement(value: T): CoroutineContext.Element = threadContextElement(value)

fun currentThreadId(): Long = Thread.currentThread().id

package app.sync

import dj.y2
import fi.i_2

internal fun <T> ThreadLocal<T>.asContextElement(value: T): i_2.b_2 = y2.a(this, value)

/**
 * Returns the id of the calling thread, as given by Thread.getId.
 */
fun currentThreadId(): Long = Thread.currentThread().id

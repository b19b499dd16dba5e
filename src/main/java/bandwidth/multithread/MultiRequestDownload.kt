/*
 * Measures download bandwidth by running several parallel download loops that add received bytes
 * to one shared counter, while a reporter samples that counter every 200 ms to report speed and
 * add up active download time. A select ends the test on whichever finishes first: the optional
 * start-delay tracker, all workers, or the timeout watcher. The workers' scope and every helper
 * job are then cancelled, and createResult turns the finish reason, byte total and active time
 * into a MeasureStep.
 */
package bandwidth.multithread

import app.bandwidth.BandwidthTester
import app.bandwidth.MeasureStep
import util.Clock
import util.Log
import unnamed.createClient
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield

/**
 * The elapsed time used for the final speed is active download time, not wall-clock time since the
 * call began.
 */
suspend fun dlMultithreadMeasure(
    url: String,
    startTimeout: Int,
    minSpeed: Int,
    stopTimeout: Int,
    maxChunk: Int,
    threads: Int,
    startDelay: BandwidthTester.StartDelay,
    continueOnSuccess: Boolean,
    onProgress: (Long) -> Unit,
): MeasureStep {

    // Workers run in their own scope, capped at `threads` concurrent coroutines on the IO pool, so
    // they can be cancelled as a group; the reporter and watchers run in the coroutineScope below
    // instead.
    val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(threads))

    Log.d("MT DL: start for: $url maxChunk=$maxChunk stopTimeout=$stopTimeout")
    // Shared by all workers through measureFunction and read by the reporter and the timeout
    // watcher.
    val total = AtomicLong(0)

    val startTime = Clock.now()

    val requests = MutableList(threads) { index ->
        val threadNo = index+1
        // Each worker gets its own client and its own request counter.
        val client = createClient()
        var requestNo = 0
        // Starts are staggered by 300 ms per index: index 0 starts at once, index 3 after 900 ms.
        scope.async {

            // stagger the start of the threads
            delay(index*300L)

            var consecutiveFailures = 0
            var anySucceed = false
            // The yield() calls here and after each request let cancellation stop the loop between
            // chunks.
            yield()
            while (true) {
                requestNo++
                Log.d("MT DL: Thread ${threadNo}, request ${requestNo} start")
                val result = downloadChunk(
                    requestNo = requestNo,
                    thread = threadNo,
                    client = client,
                    maxChunk = maxChunk,
                    url = url,
                    measureFunction = { total.addAndGet(it.toLong()) })

                // With continueOnSuccess false, the worker stops after its first successful chunk;
                // otherwise it keeps downloading until cancelled.
                if (result) {
                    // reset consecutive fails
                    consecutiveFailures = 0
                    anySucceed = true
                    if (!continueOnSuccess) {
                        return@async true
                    }
                } else {
                    // Three failures in a row end this worker, which then returns whether any
                    // earlier chunk succeeded, so an earlier success still counts.
                    ++consecutiveFailures
                    if (consecutiveFailures >= 3) {
                        break
                    }
                    delay(500)
                }
                // make it try to cancel
                yield()
                Log.d("MT DL: Thread ${threadNo}, request ${requestNo} done, success=$result")
                yield()
            }
            Log.d("MT DL: Thread ${threadNo} giving up after ${consecutiveFailures} consecutive failures")
            anySucceed
        }
    }

    // The helper jobs are children of this scope, so it cannot return until each one ends; the
    // speed reporter never ends by itself.
    return coroutineScope {
        val requestsJob =
            async {
                // Completes only when every worker has returned; at least one worker with a
                // successful chunk makes the test a success.
                val x = requests.awaitAll()
                x.any { it }
            }


        val startDelayedJob: kotlinx.coroutines.Deferred<Unit>?
        val startDelayCallback: StartDelayCallback?

        if (startDelay is BandwidthTester.StartDelay.Enabled) {
            val (job, callback) =
                startDelayTracker(
                    scope = this,
                    threshold = startDelay.startDelay,
                    period = 1000,
                    step = 200,
                )
            startDelayedJob = job
            startDelayCallback = callback
        } else {
            startDelayedJob = null
            startDelayCallback = null
        }
        // Milliseconds of active download, grown by 200 for each reporter tick in which bytes
        // arrived.
        val speedFlow = MutableStateFlow<Int>(0)
        var delta = Clock.now()
        val speedCounterTask = startDlSpeedReporter(
            scope = this,
            totalBytesReceived = total,
            speedCounter = speedFlow,
        ) {
            speed ->
            onProgress(speed)
            startDelayCallback?.callback?.invoke(speed)
            // Marks the last speed report, so the time since then can be added to the counter at
            // the end.
            delta = Clock.now()
        }

        val timeoutsJob = startDlTimeoutsWatcher(this, stopTimeout, startTimeout, total, minSpeed)

        // whichever finishes first decides how the test ends
        val testFinishReason = try {
            // When the start delay is disabled its clause is not registered, leaving the workers
            // and the timeouts to decide.
            select<FinishReason> {
            startDelayedJob ?. onAwait { FinishReason.SuccessBySpeedPlato }
            requestsJob.onAwait { success ->
                if (success) {
                    FinishReason.Success
                } else {
                    FinishReason.RequestException
                }
            }
            timeoutsJob.onAwait { finishReason -> finishReason}
            }
        } finally {
            // Stops the workers even if select throws.
            scope.cancel()
        }

        // Every helper must be cancelled here, or the enclosing coroutineScope would wait on it
        // forever.
        scope.cancel()
        requestsJob.cancel()
        speedCounterTask.cancel()
        startDelayedJob ?. cancel()
        timeoutsJob.cancel()

        val delta2 = Clock.now()
        // Example: a counter of 4000 ms and a last report 150 ms ago give 4150 ms.
        val resultTime = speedFlow.value + (Clock.now() - delta).toInt()


        Log.d("TTTTTTT FINAL DL time counter: ${speedFlow.value} + ${(Clock.now() - delta).toInt()}")
        createResult(
            scope = this,
            reason = testFinishReason,
            totalBytesReceived = total,
            elapsedMills = resultTime
        )
    }
}

/**
 * Example: 1234567 becomes 1.234.567.
 */
private fun formatSpeed(speed: Long): String {
    // groups the digits by three, separated by dots
    return speed.toString().reversed().chunked(3).joinToString(".").reversed()
}

/**
 * A stop timeout still yields a measurement from what was downloaded; a start timeout or a request
 * failure yields Fail.
 */
private fun createResult(
    scope: CoroutineScope,
    reason: FinishReason,
    totalBytesReceived: AtomicLong,
    elapsedMills: Int,
): MeasureStep {
    return when (reason) {
        FinishReason.Success,
        FinishReason.StopTimeoutException,
        FinishReason.SuccessBySpeedPlato -> {
            // Bytes per second over active milliseconds: 5,000,000 bytes over 2500 ms gives
            // 2,000,000.
            val speed = runCatching {
                (totalBytesReceived.get() / (elapsedMills / 1000.0F)).toInt()
            }.getOrDefault(0)
            Log.d("MT DL: SUCCESS $reason\ndlTimeMills=$elapsedMills\ndownloadedBytes=${totalBytesReceived.get()}\nspeedBytesPerSec=$speed")
            MeasureStep.Success(elapsedMills, speed, totalBytesReceived.get())
        }
        FinishReason.StartTimeoutException,
        FinishReason.RequestException -> {
            Log.d("MT DL: FAIL $reason\ndlTimeMills=$elapsedMills\ndownloadedBytes=${totalBytesReceived.get()}")
            MeasureStep.Fail
        }
    }
}

/**
 * Every 200 ms it compares the shared byte count with the previous sample, grows the active-time
 * counter, smooths the speed and passes on the peak of the recent window in bits per second.
 */
private fun startDlSpeedReporter(
    scope: CoroutineScope,
    totalBytesReceived: AtomicLong,
    speedCounter: MutableStateFlow<Int>,
    onSpeed: (Long) -> Unit,
): Deferred<Unit> {
    return scope.async {
        var prevBytes = totalBytesReceived.get()
        val speeds = ArrayDeque<Long>(3)
        val startTime = Clock.now()
        val windowSize = 3
        var prevTime = startTime
        var prevSpeed = 0.0
        while (true) {
            ensureActive()
            delay(200)
            val now = Clock.now()
            val bytes = totalBytesReceived.get()
            val receivedBytes = bytes - prevBytes
            val elapsed = now - prevTime
            if (elapsed > 0L) {
                // only intervals in which data arrived count as download time
                if (receivedBytes > 0L) {
                    // Adds a fixed 200 per tick rather than the measured elapsed time.
                    speedCounter.value = speedCounter.value + 200
                    Log.d("TTTTTTT DL time counter: ${speedCounter.value}")
                } else {
                    Log.d("TTTTTTT DL time counter: skip")
                }
                var speed = receivedBytes.toDouble() / elapsed * 1000.0
                // Samples below 1000 bytes/s are neither reported nor used for smoothing, and they
                // leave prevSpeed unchanged.
                if (!(speed < 1000.0)) {
                    // smooth against the previous measurement
                    if (prevSpeed != 0.0) {
                        // Moves a quarter of the way toward the new sample: prev 8000 and raw
                        // 12000 give 9000.
                        speed = (speed - prevSpeed) * 0.25 + prevSpeed
                    }
                    speeds.addLast(speed.toLong())
                    if (speeds.size > windowSize) {
                        speeds.removeFirst()
                    }
                    // Reports the highest of the last three smoothed values, multiplied by 8 to
                    // give bits per second.
                    val peakSpeed = speeds.maxOrNull()
                    if (peakSpeed != null) {
                        val bitsPerSec = peakSpeed * 8
                        onSpeed(bitsPerSec)
                        Log.d("MT DL: speed: ${formatSpeed(bitsPerSec / 1000)} mbit/s")
                        ensureActive()
                    }
                    prevSpeed = speed
                }
            }
            // The baseline moves on every tick, skipped ones included, so each sample covers only
            // the last interval.
            prevBytes = bytes
            prevTime = now
        }
    }
}

/**
 * Resolves to StopTimeoutException once stopTimeout passes, or earlier to StartTimeoutException if
 * too little data arrived by startTimeout.
 */
private fun startDlTimeoutsWatcher(
    scope: CoroutineScope,
    stopTimeout: Int,
    startTimeout: Int,
    total: AtomicLong,
    minSpeed: Int,
): Deferred<FinishReason> {
    return scope.async {
        // This scope waits for both children, so the losing job is cancelled to let the watcher
        // return.
        coroutineScope {
            val stopTimeoutJob = async {
                delay(stopTimeout.toLong())
                FinishReason.StopTimeoutException
            }
            // fails the test if too little data arrived within the start timeout
            val startDelayJob = async {
                delay(startTimeout.toLong())
                // Compares bits per millisecond: 500,000 bytes after a 2000 ms start timeout give
                // 2000, which fails when minSpeed is 3000.
                if (total.get() * 8 / startTimeout < minSpeed) {
                    FinishReason.StartTimeoutException
                } else {
                    null
                }
            }
            select<FinishReason> {
                stopTimeoutJob.onAwait { reason ->
                    startDelayJob.cancel()
                    reason
                }
                startDelayJob.onAwait { reason ->
                    if (reason != null) {
                        stopTimeoutJob.cancel()
                        reason
                    } else {
                        // Passing the start check leaves the decision to the stop timeout.
                        stopTimeoutJob.await()
                    }
                }
            }
        }
    }
}

/*
 * Runs a multi-connection upload bandwidth measurement and turns its outcome into a MeasureStep.
 * ulMultithreadMeasure launches threadCount staggered workers that take chunk sizes from a shared
 * byte budget and add the bytes they send to a shared uploaded counter. Alongside them, a speed
 * reporter samples that counter every 200 ms, a timeouts watcher checks the start and stop
 * deadlines, and an optional plateau job comes from startDelayAndTracker. The first of these to
 * finish sets the FinishReason; then every job is cancelled and createUploadResult builds Success
 * or Failure from the counter and the accumulated active time.
 */
package bandwidth.multithread

import app.bandwidth.BandwidthTester.StartDelay
import app.bandwidth.MeasureStep
import util.Clock
import util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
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

// Groups the digits of the value by three, separated by dots.
private fun formatGrouped(value: Long): String {
    // Example: 1234567 reverses to "7654321", chunks into 765, 432 and 1, joins to "765.432.1" and
    // reverses back to "1.234.567"; reversing first puts the short group on the left.
    val reversed = value.toString().reversed()
    return reversed.chunked(3).joinToString(".").reversed()
}

private fun createUploadResult(
    scope: CoroutineScope,
    reason: FinishReason,
    uploaded: AtomicLong,
    measureDelay: Int
): MeasureStep {
    // This when has no else branch, so these five reasons must cover every FinishReason; the three
    // success reasons report a speed, while the two failures return only Failure.
    return when (reason) {
        FinishReason.SuccessBySpeedPlato, FinishReason.StopTimeoutException, FinishReason.Success -> {
            val time = measureDelay
            val factor = uploaded
            val speedKbS = try {
                // measureDelay is in milliseconds, so this gives bytes per second: 5,000,000 bytes
                // over 2000 ms gives 2,500,000.
                val bytesPerSec = factor.get() / (time / 1000.0f)
                bytesPerSec.toInt()
            } catch (th: Throwable) {
                0
            }
            val size = factor.get()
            Log.d(
                "SUCCESS $reason" +
                        "\nulTimeMills=$time" +
                        "\nuploadFileSizeBytes=$size" +
                        "\nspeedKbS=$speedKbS"
            )
            MeasureStep.Success(time, speedKbS, uploaded.get())
        }

        FinishReason.StartTimeoutException, FinishReason.RequestException ->
            run {
                val size = uploaded.get()
                Log.d(
                    "FAIL $reason" +
                            "\nulTimeMills=$measureDelay" +
                            "\nuploadFileSizeBytes=$size" +
                            "\n"
                )
                MeasureStep.Failure
            }
    }
}

private fun startSpeedReporter(
    scope: CoroutineScope,
    uploaded: AtomicLong,
    speed: MutableStateFlow<Int>,
    onSpeed: (Long) -> Unit
): Deferred<Unit> = scope.async {
        val speedHistory = ArrayDeque<Long>(3)
        val mtlspMinSamples = 3
        val mtlspAlpha = 0.25
        val mtlspJumpThreshold = 1000.0

        var smoothedSpeed = 0.0

        var lastBytes = uploaded.get()
        var lastTime = Clock.now()

        while (true) {
            ensureActive()
            // Each pass waits 200 ms, then divides the byte delta since the last pass by the
            // elapsed milliseconds.
            delay(200)

            val now = Clock.now()
            val curBytes = uploaded.get()

            val delta = curBytes - lastBytes
            val dt = now - lastTime

            if (dt <= 0) {
                lastBytes = curBytes
                lastTime = now
                continue
            }

            if (delta > 0) {
                // speed serves as a counter of active milliseconds: it grows by 200 only on ticks
                // in which bytes moved, and ulMultithreadMeasure uses it as the upload duration.
                speed.value = speed.value + 200
                Log.d("TTTTTTT UL time counter: ${speed.value}")
            } else {
                Log.d("TTTTTTT UL time counter: skip")
            }

            val currentSpeed = delta.toDouble() / dt * 1000.0

            // Ticks under 1000 bytes per second still move the baseline, but they neither feed the
            // smoothing nor emit, so stalls do not pull the average down.
            if (currentSpeed < mtlspJumpThreshold) {
                lastBytes = curBytes
                lastTime = now
                continue
            }

            // exponential smoothing of the measured speed
            val smoothed = if (smoothedSpeed == 0.0) {
                currentSpeed
            } else {
                // With alpha 0.25, a smoothed 800,000 and a new 1,200,000 give 900,000; accepted
                // samples are at least 1000, so zero only marks the first one.
                smoothedSpeed + mtlspAlpha * (currentSpeed - smoothedSpeed)
            }

            speedHistory.addLast(smoothed.toLong())
            if (speedHistory.size > mtlspMinSamples) speedHistory.removeFirst()

            // The history keeps the last three smoothed values and emits the oldest, so reports
            // trail the newest sample by up to two ticks; times 8 gives bits per second.
            val toEmit = speedHistory.firstOrNull()
            if (toEmit != null) {
                val speed: Long = toEmit*8
                onSpeed(speed)
                Log.d("speed changed: ${formatGrouped(speed / 1000)} mbit/s")
                ensureActive()
            }

            smoothedSpeed = smoothed

            lastBytes = curBytes
            lastTime = now
        }
    }

private fun startTimeoutsWatcher(
    scope: CoroutineScope,
    stopTimeoutMs: Int,
    startDelayMs: Int,
    uploaded: AtomicLong,
    threshold: Int
): Deferred<FinishReason> = scope.async {
    coroutineScope {
        val stop = async {
            delay(stopTimeoutMs.toLong())
            FinishReason.StopTimeoutException
        }
        val start = async {
            delay(startDelayMs.toLong())
            // The threshold is in bits per millisecond: 500,000 bytes after 2000 ms is 2000
            // bits/ms, which fails a threshold of 3000; startDelayMs must be positive, since this
            // Long division throws on zero.
            val bitsPerSecond = (uploaded.get() * 8) / startDelayMs.toLong()
            if (bitsPerSecond < threshold) FinishReason.StartTimeoutException else null
        }
        select<FinishReason> {
            stop.onAwait { value: FinishReason ->
                start.cancel()
                value
            }
            start.onAwait { triggeredReason ->
                if (triggeredReason != null) {
                    stop.cancel()
                    triggeredReason
                } else {
                    stop.await()
                }
            }
        }
    }
}

suspend fun ulMultithreadMeasure(
    url: String,
    fullUlSize: Int,
    startTimeoutMs: Int,
    sufficientSpeedThresholdBitsMs: Int,
    stopTimeoutMs: Int,
    minRequestSize: Int,
    maxRequestSize: Int,
    threadCount: Int,
    peek: Boolean,
    startDelay: StartDelay,
    onUploadProgress: (Long) -> Unit
): MeasureStep {
    // Workers run in their own scope rather than as children of the caller, so they need explicit
    // cancellation, both after the select and in the finally.
    val measureScope = CoroutineScope(
        Dispatchers.IO.limitedParallelism(threadCount)
    )
    Log.d("MT UL: max request size: $maxRequestSize")
    Log.d("MT UL: full size: $fullUlSize")
    val uploaded = AtomicLong(0)
    val measureStart = Clock.now()
    val remainingBytes = AtomicLong(fullUlSize.toLong())
    val allChunksJobs = mutableListOf<Deferred<Boolean>>()
    for (threadIndex in 1..threadCount) {
        var requestCounter = 0
        val httpClient = unnamed.HttpClientFactory.create()
        val thread = measureScope.async {
            // stagger the thread starts
            delay(300 * ((threadIndex - 1).toLong()))
            var requestSize = minRequestSize.toLong()
            val listChunksJob = mutableListOf<Boolean>()
            while (true) {
                val reduceRemainingBytes =
                    if (peek) remainingBytes.get() else remainingBytes.addAndGet(-requestSize)
                if (reduceRemainingBytes + requestSize <= 0) {
                    break
                }
                // A negative remainder means the reservation overshot: with 300 bytes left and
                // requestSize 1000, the counter drops to -700 and only the 300 leftover bytes are
                // sent.
                val chunkSize =
                    if (reduceRemainingBytes + requestSize < requestSize) reduceRemainingBytes + requestSize else requestSize
                requestCounter += 1
                Log.d("Th/Rq: $threadIndex/$requestCounter start. Size: $chunkSize")
                val requestStart = Clock.now()
                yield()
                // The progress callback adds bytes to the shared counter as they are sent, and
                // that counter is what the reporter and the watchers read.
                val result = uploadChunk(httpClient, url, chunkSize.toInt()) { deltaUploaded ->
                    uploaded.addAndGet(deltaUploaded.toLong())
                }
                listChunksJob.add(result)
                yield()
                val requestTime = Clock.now() - requestStart
                Log.d("Th/Rq: $threadIndex/$requestCounter end. Duration: $requestTime")
                if (reduceRemainingBytes <= 0) {
                    break
                }
                // A request of 250 ms or less doubles the size, capped by maxRequestSize and the
                // remaining budget; 500 ms or more halves it, down to minRequestSize; in between,
                // only the budget cap applies.
                if (requestTime <= 250) {
                    requestSize =
                        min(requestSize * 2, min(maxRequestSize.toLong(), reduceRemainingBytes))
                } else if (requestTime >= 500) {
                    requestSize = (requestSize / 2).coerceAtLeast(minRequestSize.toLong())
                } else {
                    requestSize = requestSize.coerceAtMost(reduceRemainingBytes)
                }
            }
            return@async listChunksJob.any { it }
        }
        allChunksJobs += thread
    }
    return try { coroutineScope {
        val chunksJob = async {
            val result = allChunksJobs.awaitAll()
            // This completes only after every worker ends, and is true if any worker had a
            // successful chunk.
            result.any { it }
        }
        val plateuJob: Deferred<Unit>?
        val speedTracker: Tracker?

        val plateauAndTracker: Pair<Deferred<Unit>, Tracker>? =
            if (startDelay is StartDelay.Enabled) {
                startDelayAndTracker(
                    scope = this,
                    startDelay = startDelay.startDelay,
                    trackerWindow = 1_000,
                    intervalMs = 200,
                )
            } else {
                null
            }

        plateuJob = plateauAndTracker?.first

        speedTracker = plateauAndTracker?.second

        val speed = MutableStateFlow(0)
        var lastReportTs = Clock.now()

        // Each emitted value goes to the caller and the plateau tracker, and its timestamp is kept
        // for the final duration.
        val speedJob = startSpeedReporter(this, uploaded, speed, onSpeed = { speed ->
            onUploadProgress(speed)
            speedTracker?.listener()?.invoke(speed)
            lastReportTs = Clock.now()
        })
        val timeoutsJob =
            startTimeoutsWatcher(this, stopTimeoutMs, startTimeoutMs, uploaded, sufficientSpeedThresholdBitsMs)
        val result = select<FinishReason> {
            if (plateuJob != null) {
                plateuJob.onAwait {
                    FinishReason.SuccessBySpeedPlato
                }
            }
            chunksJob.onAwait{ success ->
                if (success){
                    FinishReason.Success
                } else {
                    FinishReason.RequestException
                }
            }
            timeoutsJob.onAwait { reason ->
                reason
            }
        }
        measureScope.cancel()
        // coroutineScope waits for its children and the speed reporter never ends by itself, so
        // the remaining jobs must be cancelled before the result is built.
        chunksJob.cancel()
        plateuJob?.cancel()
        speedJob.cancel()
        timeoutsJob.cancel()
        Clock.now()
        // The duration is the active-ms counter plus the time since the last report: 4800 plus 150
        // gives 4950 ms; if nothing was reported, the time since launch is added.
        val ulTime = speed.value + (Clock.now() - lastReportTs).toInt()
        Log.d("TTTTTTT FINAL UL time counter: ${speed.value} + ${(Clock.now() - lastReportTs).toInt()}")
        createUploadResult(this, result, uploaded, ulTime)
    } } finally {
        // This also runs when the block throws or the caller is cancelled, so the detached workers
        // stop uploading.
        measureScope.cancel()
    }
}

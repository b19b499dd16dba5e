/*
 * Runs a bandwidth test against the host groups in a NetworkConfig, one host at a time. It
 * downloads from the first and second groups, then uploads to the third and fourth groups. Every
 * host gets a result entry up front, and each finished measurement is merged into that host's
 * TransferStats. Byte samples stream to the optional listener as they arrive. The listener is
 * called in order: onStart, onDownloadFinished, then onFinished with both sample lists.
 */
package app.bandwidth

import bandwidth.multithread.dlMultithreadMeasure
import bandwidth.multithread.ulMultithreadMeasure
import util.Log
import common.NetworkConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

class BandwidthTester {
    data class BandwidthTestResultMp(
        val category: Byte,
        val host: String,
        val stats: TransferStats,
    )

    data class BandwidthMeasureConnectionParamsMp(
        val ulMinChunkBytes: Int,
        val dlMinChunkBytes: Int,
        val ulMaxChunkBytes: Int,
        val dlMaxChunkBytes: Int,
        val ulChunkedStreamingModeBytes: Int,
    )

    sealed class StartDelay {
        data object Disabled: StartDelay()
        data class Enabled(val startDelay: Int): StartDelay()
    }

    suspend fun measure(
        config: NetworkConfig,
        warmupEnabled: Boolean,
        connectionParams: BandwidthMeasureConnectionParamsMp?,
        dlWarmupEnabled: Boolean,
        ulWarmupEnabled: Boolean,
        blockRequestEnabled: Boolean,
        multiThreadingSkipDelay: StartDelay,
        listener: BandwidthListener?
    ): List<BandwidthTestResultMp> {
        val publicIpv6 = config.firstHosts() + config.firstHostsExtra()

        val publicIpv4 = config.secondHosts() + config.secondHostsExtra()
        val filteredIpv6 = config.thirdHosts() + config.thirdHostsExtra()
        val filteredIpv4 = config.fourthHosts() + config.fourthHostsExtra()

        // Insertion order fixes the order of the returned list. A host in both IPv6-named and
        // IPv4-named groups is overwritten by the later category 100 entry, but it keeps its first
        // position.
        val statsByHost = linkedMapOf<String, BandwidthTestResultMp>()
        (publicIpv6 + filteredIpv6).distinct().forEach { host ->
            statsByHost[host] = BandwidthTestResultMp(
                category = 101,
                host = host,
                stats = TransferStats()
            )
        }
        (publicIpv4 + filteredIpv4).distinct().forEach { host ->
            statsByHost[host] = BandwidthTestResultMp(
                category = 100,
                host = host,
                stats = TransferStats()
            )
        }

        // Waits before signalling start, so onStart comes after the configured start delay.
        delay(config.startDelayMs())

        listener?.onStart()

        val downloadSamples = mutableListOf<Long>()
        // Only the first and second groups are downloaded from, so hosts that appear only in the
        // upload groups keep zero download figures.
        val dlHosts = (publicIpv6 + publicIpv4).distinct()

        dlHosts.forEach { host ->
            try {
                // Without connectionParams the payload cap is 262144 bytes; the block request
                // value is 3 when enabled and 1 otherwise.
                val result = dlMultithreadMeasure(
                    host = host,
                    durationSec = config.durationSec(),
                    warmupSec = config.warmupSec(),
                    sampleIntervalMs = config.intervalMs(),
                    maxPayloadBytes = connectionParams?.dlMaxChunkBytes ?: 262144,
                    dlBlockRequest = if (blockRequestEnabled) 3 else 1,
                    skipDelay = multiThreadingSkipDelay,
                    ulWarmupEnabled = ulWarmupEnabled
                ) { bytes ->
                    downloadSamples.add(bytes)
                    listener?.onDownloadBytes(bytes)
                }
                // Every download host was put in the map above, so this lookup finds an entry.
                val stats = statsByHost[host]
                // Adds one to count. A Failure adds one download failure, while a Success adds its
                // byte sum and flow count.
                stats?.stats?.merge(
                    TransferStats(
                        count = 1,
                        dlFailCount = if (result is MeasureStep.Failure) 1 else 0,
                        dlBytesSum = if (result is MeasureStep.Success) result.bytesSum else 0,
                        dlFlowCount = if (result is MeasureStep.Success) result.flowCount else 0
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation stops the whole test instead of being logged
                // like an error.
                throw e
            } catch (t: Throwable) {
                // The failing host gets no merge, so its count is not raised, and the loop
                // continues with the next host.
                Log.WriteErrorLog("Bandwidth DL measure error: $t")
            }
        }

        listener?.onDownloadFinished(downloadSamples)

        // An extra start delay separates the phases only when warmup is on.
        if (warmupEnabled)
            delay(config.startDelayMs())

        val uploadSamples = mutableListOf<Long>()
        val ulHosts = (filteredIpv6 + filteredIpv4).distinct()

        ulHosts.forEach { host ->
            try {
                // Flow count comes from the config; without connectionParams, chunks range from
                // 32768 to 2097152 bytes.
                val result = ulMultithreadMeasure(
                    host = host,
                    flowCount = config.uploadThreads(),
                    durationSec = config.durationSec(),
                    warmupSec = config.warmupSec(),
                    sampleIntervalMs = config.intervalMs(),
                    ulMinChunkBytes = connectionParams?.ulMinChunkBytes ?: 32768,
                    ulMaxChunkBytes = connectionParams?.ulMaxChunkBytes ?: 2097152,
                    ulBlockRequest = if (blockRequestEnabled) 3 else 1,
                    ulWarmupEnabled = ulWarmupEnabled,
                    skipDelay = multiThreadingSkipDelay
                ) { bytes ->
                    uploadSamples.add(bytes)
                    listener?.onUploadBytes(bytes)
                }
                val stats = statsByHost[host]
                stats?.stats?.merge(
                    TransferStats(
                        count = 1,
                        ulFailCount = if (result is MeasureStep.Failure) 1 else 0,
                        ulBytesSum = if (result is MeasureStep.Success) result.bytesSum else 0,
                        ulFlowCount = if (result is MeasureStep.Success) result.flowCount else 0
                    )
                )
            } catch (e: CancellationException) {
                // Cancellation propagates here too, so onFinished is never called for a cancelled
                // run.
                throw e
            } catch (t: Throwable) {
                Log.WriteErrorLog("Bandwidth UL measure error: $t")
            }
        }

        listener?.onFinished(downloadSamples, uploadSamples)

        // Returns one entry per distinct host across all four groups, including hosts whose
        // measurement threw.
        return statsByHost.values.toList()
    }

    companion object
}

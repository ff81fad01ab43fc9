/*
 * Measures per-stream download throughput during playback and supplies the data-source factory
 * that feeds those measurements. The factory's transfer listener reports each network chunk to
 * recordBytes, which adds the bytes to a sample stored under the stream's cache key and turns them
 * into a bits-per-second figure after each 500 ms window. bitrate reads that figure and can be
 * called from any thread. Samples live in a concurrent map and each one is locked on its own, so
 * the loader and readers do not race. A stream that has been silent for more than 3 seconds reads
 * as 0.
 */
package de.brasatra.hdsky.media

import android.content.Context
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import java.util.concurrent.ConcurrentHashMap

object EmbyPlaybackNetwork {
    private data class Sample(
        var bytes: Long = 0L,
        var since: Long = SystemClock.elapsedRealtime(),
        var bitrate: Long = 0L,
        var lastByte: Long = 0L
    )

    private val samples = ConcurrentHashMap<String, Sample>()

    fun bitrate(url: String): Long {
        val sample = samples[EmbyPlaybackCache.cacheKey(url)] ?: return 0L
        synchronized(sample) {
            val now = SystemClock.elapsedRealtime()
            if (now - sample.lastByte > 3_000L) return 0L
            // Once the current window holds at least 500 ms of data, a live rate is computed from
            // it; for example, 250000 bytes over 1000 ms gives 250000 * 8000 / 1000 = 2,000,000
            // bits per second. Before that, the rate of the last completed window is returned.
            return if (sample.bytes > 0L && now - sample.since >= 500L) {
                sample.bytes * 8_000L / (now - sample.since).coerceAtLeast(1L)
            } else {
                sample.bitrate
            }
        }
    }

    fun recordBytes(url: String, bytes: Int) {
        val key = EmbyPlaybackCache.cacheKey(url)
        val sample = samples.getOrPut(key) { Sample() }
        synchronized(sample) {
            val now = SystemClock.elapsedRealtime()
            // A gap of more than 3 s starts a fresh window, so idle time does not dilute the next
            // rate.
            if (now - sample.lastByte > 3_000L) {
                sample.bytes = 0L
                sample.since = now
            }
            sample.bytes += bytes
            sample.lastByte = now
            val elapsed = now - sample.since
            if (elapsed >= 500L) {
                sample.bitrate = sample.bytes * 8_000L / elapsed
                sample.bytes = 0L
                sample.since = now
            }
        }
    }

    @OptIn(UnstableApi::class)
    fun factory(context: Context): DataSource.Factory {
        val listener = object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
            override fun onBytesTransferred(
                source: DataSource,
                dataSpec: DataSpec,
                isNetwork: Boolean,
                bytesTransferred: Int
            ) {
                // Only network transfers are counted, so reads from local sources do not inflate
                // the rate.
                if (isNetwork) recordBytes(dataSpec.uri.toString(), bytesTransferred)
            }

            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
        }
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setTransferListener(listener)
        return DefaultDataSource.Factory(context.applicationContext, httpFactory)
    }
}

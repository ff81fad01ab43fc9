/*
 * Manages one on-disk media3 cache for Emby playback, sized from a megabyte setting, plus
 * background jobs that fill it ahead of the player. The top-level functions turn a configured
 * size, bitrate, stream size and playback times into byte budgets and byte offsets.
 * EmbyPlaybackCache uses them to preload a next episode's start or a window ahead of the current
 * position, to report what is cached, and to drop spans already played, preferring
 * EmbyMediaSeekMapRegistry positions when it has them. The cache, its evictor and both preload
 * maps are shared state, touched only while holding lock.
 */
package de.brasatra.hdsky.media

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

const val PLAYBACK_CACHE_DEFAULT_MB = 1024
const val PLAYBACK_CACHE_MIN_MB = 256
const val PLAYBACK_CACHE_MAX_MB = 2048
const val PLAYBACK_CACHE_STEP_MB = 256
private const val BYTES_PER_MB = 1024L * 1024L
private const val NEXT_EPISODE_PRELOAD_MIN_BYTES = 16L * BYTES_PER_MB
private const val NEXT_EPISODE_PRELOAD_MAX_BYTES = 128L * BYTES_PER_MB
private const val NEXT_EPISODE_PRELOAD_SECONDS = 45L
private const val CACHE_METADATA_PREFIX_BYTES = 4L * BYTES_PER_MB
private const val CACHE_DIRECTORY = "emby_playback_cache_v1"

fun normalizePlaybackCacheSizeMb(value: Int): Int {
    val clamped = value.coerceIn(PLAYBACK_CACHE_MIN_MB, PLAYBACK_CACHE_MAX_MB)
    // Rounds to the nearest step, halves rounding up.
    val offset = PLAYBACK_CACHE_STEP_MB / 2
    // Example: 700 gives ((700 - 128) / 256) * 256 + 256 = 768, while 100 is first raised to 256
    // and stays 256.
    return ((clamped - offset) / PLAYBACK_CACHE_STEP_MB) * PLAYBACK_CACHE_STEP_MB + PLAYBACK_CACHE_STEP_MB
}

fun nextEpisodePreloadBytes(sourceBitrate: Int, configuredSizeMb: Int): Long {
    val capacityBytes = normalizePlaybackCacheSizeMb(configuredSizeMb) * BYTES_PER_MB
    // Bits per second divided by 8 gives bytes per second, times 45 seconds; 8,000,000 bps gives
    // 1,000,000 * 45 = 45,000,000 bytes. A zero or negative bitrate falls back to 16 MB.
    val byBitrate = sourceBitrate.coerceAtLeast(0).toLong() / 8L * NEXT_EPISODE_PRELOAD_SECONDS
    val defaultBytes = byBitrate
        .takeIf { it > 0L }
        ?: NEXT_EPISODE_PRELOAD_MIN_BYTES
    val cappedByCacheBudget = capacityBytes / 2L
    // Example: 40,000,000 bps gives 225,000,000 bytes, which is clipped to 134,217,728 (128 MB);
    // the 45,000,000 example above passes unchanged.
    return defaultBytes
        .coerceIn(NEXT_EPISODE_PRELOAD_MIN_BYTES, NEXT_EPISODE_PRELOAD_MAX_BYTES)
        .coerceAtMost(cappedByCacheBudget)
        .coerceAtLeast(NEXT_EPISODE_PRELOAD_MIN_BYTES)
}

fun currentPlaybackPreloadBytes(
    sourceBitrate: Int,
    startPositionMs: Long,
    durationMs: Long,
    streamBytes: Long,
    configuredSizeMb: Int,
): Long {
    val capacityBytes = normalizePlaybackCacheSizeMb(configuredSizeMb) * BYTES_PER_MB
    val startMs = startPositionMs.coerceAtLeast(0L)
    // Prefer the known stream size over the nominal bitrate.
    val knownRemainingBytes = when {
        // Remaining bytes scale with remaining time: 600,000,000 bytes over 600,000 ms from
        // 150,000 ms gives 450,000,000. A start past the end gives 0, and the caller then starts
        // no preload.
        streamBytes > 0L && durationMs > 0L ->
            (streamBytes * (durationMs - startMs).coerceAtLeast(0L) / durationMs).coerceAtLeast(0L)
        // Bits per second times milliseconds divided by 8000 yields bytes: 4,000,000 bps over
        // 60,000 ms gives 30,000,000.
        sourceBitrate > 0 && durationMs > startMs ->
            sourceBitrate * (durationMs - startMs) / 8000L
        else -> null
    }
    // With neither size nor bitrate known, the whole normalized capacity is requested; any
    // estimate is also capped at that capacity.
    return (knownRemainingBytes ?: capacityBytes).coerceAtMost(capacityBytes)
}

internal fun playbackPositionBytes(
    positionMs: Long,
    durationMs: Long,
    streamBytes: Long,
    sourceBitrate: Int,
): Long = when {
    // Maps time to bytes linearly; 1,000,000,000 bytes over 3,600,000 ms puts 900,000 ms at byte
    // 250,000,000.
    streamBytes > 0L && durationMs > 0L ->
        (streamBytes * positionMs.coerceAtLeast(0L) / durationMs)
            .coerceAtLeast(0L)
    // Falls back to the bitrate; with neither value known, every position maps to byte 0.
    sourceBitrate > 0 -> positionMs.coerceAtLeast(0L) * sourceBitrate / 8000L
    else -> 0L
}

/**
 * Uses the same key factory that dataSourceFactory installs, so lookups here find what the player
 * and the preloads wrote.
 */
internal fun cacheKeyForUrl(sourceUrl: String): String =
    EmbyCacheKeyFactory.buildCacheKey(DataSpec(Uri.parse(sourceUrl)))

@OptIn(UnstableApi::class)
internal object EmbyPlaybackCache {
    // Guards simpleCache, evictor and both preload maps; every function that touches them
    // synchronizes on it.
    private val lock = Any()
    private var evictor: ConfigurableLruCacheEvictor? = null
    private var simpleCache: SimpleCache? = null
    // Both maps use the caller's key, and entries are always added and removed in pairs, so a job
    // and its writer are found together.
    private val preloadJobs = mutableMapOf<String, Job>()
    private val preloadWriters = mutableMapOf<String, CacheWriter>()

    fun dataSourceFactory(
        context: Context,
        configuredSizeMb: Int,
        upstream: DataSource.Factory = EmbyPlaybackNetwork.factory(context),
    ): CacheDataSource.Factory {
        // On first use this creates the cache; on later calls it applies a changed size to the
        // existing one.
        val cache = ensureCache(context, configuredSizeMb)
        // FLAG_IGNORE_CACHE_ON_ERROR makes a read bypass the cache and use the upstream source
        // after a cache error.
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setCacheKeyFactory(EmbyCacheKeyFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    fun cacheKey(sourceUrl: String): String {
        return cacheKeyForUrl(sourceUrl)
    }

    fun cachedContentLength(sourceUrl: String): Long {
        if (sourceUrl.isBlank()) return C.LENGTH_UNSET.toLong()
        return synchronized(lock) {
            val cache = simpleCache ?: return C.LENGTH_UNSET.toLong()
            // A blank URL, a cache not yet created, or a key with no stored length all give
            // C.LENGTH_UNSET.
            ContentMetadata.getContentLength(cache.getContentMetadata(cacheKeyForUrl(sourceUrl)))
        }
    }

    fun knownContentLength(sourceUrl: String, indexedLength: Long = 0L): Long {
        // Prefers a positive indexed length, then a positive length stored in the cache, and
        // otherwise returns C.LENGTH_UNSET.
        return indexedLength.takeIf { it > 0L }
            ?: cachedContentLength(sourceUrl).takeIf { it > 0L }
            ?: C.LENGTH_UNSET.toLong()
    }

    fun cachedLength(sourceUrl: String, positionBytes: Long, requestedLength: Long): Long {
        if (sourceUrl.isBlank() || positionBytes < 0L || requestedLength <= 0L) return 0L
        return synchronized(lock) {
            val cache = simpleCache ?: return 0L
            // getCachedLength is negative when the start byte is missing, hence the clamp to 0;
            // otherwise it is the contiguous cached run from positionBytes, at most
            // requestedLength.
            cache.getCachedLength(cacheKeyForUrl(sourceUrl), positionBytes, requestedLength).coerceAtLeast(0L)
        }
    }

    fun preloadNextEpisodeIntro(
        context: Context,
        sourceUrl: String,
        sourceBitrate: Int,
        configuredSizeMb: Int,
        key: String,
        scope: CoroutineScope,
    ) {
        if (sourceUrl.isBlank()) return
        // Caches the intro from byte 0, sized by nextEpisodePreloadBytes. The returned job is
        // dropped, and a call made while a job with the same key is active does nothing.
        startCacheWriter(
            context = context,
            sourceUrl = sourceUrl,
            positionBytes = 0L,
            preloadBytes = nextEpisodePreloadBytes(sourceBitrate, configuredSizeMb),
            configuredSizeMb = configuredSizeMb,
            key = key,
            scope = scope,
        )
    }

    fun preloadCurrentPlaybackWindow(
        context: Context,
        sourceUrl: String,
        sourceBitrate: Int,
        startPositionMs: Long,
        durationMs: Long,
        streamBytes: Long,
        configuredSizeMb: Int,
        key: String,
        scope: CoroutineScope,
        onPosition: (Long) -> Unit,
    ): Job? {
        if (sourceUrl.isBlank()) return null
        // A seek-map byte position is preferred; without one, playbackPositionBytes interpolates
        // linearly.
        val startBytes = EmbyMediaSeekMapRegistry.bytePosition(sourceUrl, startPositionMs)
            ?: playbackPositionBytes(startPositionMs, durationMs, streamBytes, sourceBitrate)
        val preloadBytes = currentPlaybackPreloadBytes(
            sourceBitrate = sourceBitrate,
            startPositionMs = startPositionMs,
            durationMs = durationMs,
            streamBytes = streamBytes,
            configuredSizeMb = configuredSizeMb,
        ).let { bytes ->
            if (streamBytes > 0L && durationMs > 0L) {
                // With a known stream size, the window never runs past the end; 100,000,000 bytes
                // read from offset 90,000,000 allows at most 10,000,000.
                bytes.coerceAtMost((streamBytes - startBytes).coerceAtLeast(0L))
            } else {
                bytes
            }
        }
        // When nothing is left to fetch, such as when starting at or past the end, no job starts.
        if (preloadBytes <= 0L) return null
        // The writer's fraction is ignored; each throttled report instead recomputes the cached
        // end as a playback time, delivered on the main thread.
        return startCacheWriter(
            context = context,
            sourceUrl = sourceUrl,
            positionBytes = startBytes,
            preloadBytes = preloadBytes,
            configuredSizeMb = configuredSizeMb,
            key = key,
            scope = scope,
            onProgress = {
                onPosition(
                    cachedEndPositionMs(
                        sourceUrl = sourceUrl,
                        startPositionMs = startPositionMs,
                        durationMs = durationMs,
                        streamBytes = streamBytes,
                        sourceBitrate = sourceBitrate,
                    ),
                )
            },
        )
    }

    fun cachedEndPositionMs(
        sourceUrl: String,
        startPositionMs: Long,
        durationMs: Long,
        streamBytes: Long,
        sourceBitrate: Int,
    ): Long {
        val startBytes = EmbyMediaSeekMapRegistry.bytePosition(sourceUrl, startPositionMs)
            ?: playbackPositionBytes(startPositionMs, durationMs, streamBytes, sourceBitrate)
        // The huge maximum length asks for the whole contiguous run from startBytes up to the
        // first gap. The return inside the block leaves the function with the start time when no
        // cache exists yet.
        val cachedLength = synchronized(lock) {
            val cache = simpleCache ?: return startPositionMs
            cache.getCachedLength(
                cacheKeyForUrl(sourceUrl),
                startBytes,
                (Long.MAX_VALUE - startBytes).coerceAtLeast(1L),
            )
        }
        if (cachedLength <= 0L) return startPositionMs
        // The end byte is turned back into time only through the seek map; with no mapping, or one
        // earlier than the start, the start time is returned.
        return EmbyMediaSeekMapRegistry.timeMs(sourceUrl, startBytes + cachedLength)
            ?.coerceAtLeast(startPositionMs)
            ?: startPositionMs
    }

    fun releasePlayedCache(
        sourceUrl: String,
        positionMs: Long,
        durationMs: Long,
        streamBytes: Long,
        sourceBitrate: Int,
    ) {
        if (sourceUrl.isBlank() || positionMs <= 0L) return
        val endBytes = EmbyMediaSeekMapRegistry.bytePosition(sourceUrl, positionMs)
            ?: playbackPositionBytes(positionMs, durationMs, streamBytes, sourceBitrate)
        if (endBytes <= 0L) return
        val key = cacheKeyForUrl(sourceUrl)
        synchronized(lock) {
            val cache = simpleCache ?: return
            // Removes only spans lying wholly before endBytes. Spans starting in the first 4 MB
            // are kept, and a span crossing endBytes stays.
            cache.getCachedSpans(key)
                .filter { span -> span.position >= CACHE_METADATA_PREFIX_BYTES && span.position + span.length <= endBytes }
                .forEach { span -> cache.removeSpan(span) }
        }
    }

    fun isPlaybackRangeCached(
        sourceUrl: String,
        positionMs: Long,
        durationMs: Long,
        streamBytes: Long,
        sourceBitrate: Int,
    ): Boolean {
        if (sourceUrl.isBlank()) return false
        val startBytes = EmbyMediaSeekMapRegistry.bytePosition(sourceUrl, positionMs)
            ?: playbackPositionBytes(positionMs, durationMs, streamBytes, sourceBitrate)
        // Samples up to one second ahead: with 400 ms left it checks 400 ms, and at or past the
        // end it checks a full second.
        val sampleMs = (durationMs - positionMs).coerceIn(0L, 1_000L).takeIf { it > 0L } ?: 1_000L
        val endBytes = EmbyMediaSeekMapRegistry.bytePosition(sourceUrl, positionMs + sampleMs)
        // The sample size in bytes comes from the seek map, then the stream size, then the
        // bitrate, and otherwise is 65,536; it is never below 65,536. For example, 2,000,000 bps
        // over 1,000 ms gives 250,000.
        val requestedLength = (endBytes?.minus(startBytes)?.takeIf { it > 0L }
            ?: if (streamBytes > 0L && durationMs > 0L) streamBytes * sampleMs / durationMs else sourceBitrate.takeIf { it > 0 }?.let { it * sampleMs / 8_000L } ?: 65_536L).coerceAtLeast(65_536L)
        return synchronized(lock) {
            val cache = simpleCache ?: return false
            // True only when the whole sample is cached without a gap from startBytes; a missing
            // start byte gives a negative length, so the result is false.
            cache.getCachedLength(cacheKeyForUrl(sourceUrl), startBytes, requestedLength) >= requestedLength
        }
    }

    fun cancelPreloads() {
        synchronized(lock) {
            // Cancelling a writer makes its blocking cache() call stop with an
            // InterruptedIOException, which the job catches; cancelling the coroutine does not
            // interrupt that blocking call by itself.
            preloadWriters.values.forEach { writer -> writer.cancel() }
            preloadWriters.clear()
            preloadJobs.values.forEach { job -> job.cancel() }
            preloadJobs.clear()
        }
    }

    fun cancelPreload(key: String) {
        synchronized(lock) {
            preloadWriters.remove(key)?.cancel()
            preloadJobs.remove(key)?.cancel()
        }
    }

    fun cancelPreloads(prefix: String) {
        synchronized(lock) {
            // filter copies the matching keys first, so removing entries inside forEach does not
            // change the map being iterated.
            preloadJobs.keys.filter { it.startsWith(prefix) }.forEach { key ->
                preloadWriters.remove(key)?.cancel()
                preloadJobs.remove(key)?.cancel()
            }
        }
    }

    private fun ensureCache(context: Context, configuredSizeMb: Int): Cache {
        val maxBytes = normalizePlaybackCacheSizeMb(configuredSizeMb) * BYTES_PER_MB
        return synchronized(lock) {
            val cache = simpleCache
            val currentEvictor = evictor
            // The SimpleCache is created once and kept, since media3 allows only one SimpleCache
            // per directory at a time; later calls only pass the new byte limit to the existing
            // evictor.
            if (cache == null || currentEvictor == null) {
                val newEvictor = ConfigurableLruCacheEvictor(maxBytes)
                SimpleCache(
                    File(context.applicationContext.cacheDir, CACHE_DIRECTORY),
                    newEvictor,
                    StandaloneDatabaseProvider(context.applicationContext),
                ).also { newCache ->
                    evictor = newEvictor
                    simpleCache = newCache
                }
            } else {
                currentEvictor.updateMaxBytes(cache, maxBytes)
                cache
            }
        }
    }

    private fun startCacheWriter(
        context: Context,
        sourceUrl: String,
        positionBytes: Long,
        preloadBytes: Long,
        configuredSizeMb: Int,
        key: String,
        scope: CoroutineScope,
        onProgress: ((Float) -> Unit)? = null,
    ): Job? {
        return synchronized(lock) {
            // Allows one preload per key: while a job is active, this returns null and leaves that
            // job running.
            if (preloadJobs[key]?.isActive == true) return null
            // dataSourceFactory takes lock again, which works because synchronized monitors are
            // reentrant; any failure while creating the source returns null.
            val dataSource = runCatching {
                dataSourceFactory(
                    context = context,
                    configuredSizeMb = configuredSizeMb,
                    upstream = EmbyPlaybackNetwork.factory(context),
                ).createDataSource()
            }.getOrNull() ?: return null
            val progressListener = onProgress?.let { callback ->
                val mainHandler = Handler(Looper.getMainLooper())
                object : CacheWriter.ProgressListener {
                    var lastReportedAt = 0L

                    override fun onProgress(requestLength: Long, bytesCached: Long, newBytesCached: Long) {
                        val now = System.currentTimeMillis()
                        // Reports at most once every 250 ms, except that a report with everything
                        // cached always goes through.
                        if (bytesCached < requestLength && now - lastReportedAt < 250L) return
                        lastReportedAt = now
                        val progress = if (requestLength > 0L) {
                            (bytesCached.toDouble() / requestLength.toDouble()).toFloat().coerceIn(0f, 1f)
                        } else {
                            0f
                        }
                        // Progress is delivered on the main thread.
                        mainHandler.post { callback(progress) }
                    }
                }
            }
            val dataSpec = DataSpec.Builder()
                .setUri(Uri.parse(sourceUrl))
                .setKey(cacheKeyForUrl(sourceUrl))
                .setPosition(positionBytes)
                .setLength(preloadBytes)
                .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                .build()
            val writer = CacheWriter(
                dataSource,
                dataSpec,
                ByteArray(128 * 1024),
                progressListener,
            )
            lateinit var job: Job
            // The job starts lazily so it is in preloadJobs before its body can run; otherwise a
            // quick finish could clean up before registration and leave a stale entry behind.
            job = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                try {
                    writer.cache()
                } catch (e: IOException) {
                    // A cancelled or failed preload is simply dropped.
                } finally {
                    runCatching { dataSource.close() }
                    synchronized(lock) {
                        // The identity check stops a finishing job from removing a newer job
                        // registered under the same key.
                        if (preloadJobs[key] === job) {
                            preloadJobs.remove(key)
                            preloadWriters.remove(key)
                        }
                    }
                }
            }
            preloadJobs[key] = job
            preloadWriters[key] = writer
            // This also runs when the job is cancelled before or during cache(), so the writer is
            // stopped and the entries are dropped in every case.
            job.invokeOnCompletion {
                writer.cancel()
                synchronized(lock) {
                    if (preloadJobs[key] === job) {
                        preloadJobs.remove(key)
                        preloadWriters.remove(key)
                    }
                }
            }
            job.start()
            job
        }
    }

}

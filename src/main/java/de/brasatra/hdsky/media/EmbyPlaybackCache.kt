package de.brasatra.hdsky.media

import android.net.Uri

import androidx.media3.datasource.DataSpec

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
    // Example: 383 becomes 256 and 384 becomes 512. Values outside the range are clamped first, so
    // the result always stays within 256 to 2048.
    return ((clamped - offset) / PLAYBACK_CACHE_STEP_MB) * PLAYBACK_CACHE_STEP_MB + PLAYBACK_CACHE_STEP_MB
}

fun nextEpisodePreloadBytes(sourceBitrate: Int, configuredSizeMb: Int): Long {
    val capacityBytes = normalizePlaybackCacheSizeMb(configuredSizeMb) * BYTES_PER_MB
    // Converts bits per second to bytes for 45 seconds of playback. At 8,000,000 bps this gives
    // 45,000,000 bytes.
    val byBitrate = sourceBitrate.coerceAtLeast(0).toLong() / 8L * NEXT_EPISODE_PRELOAD_SECONDS
    val defaultBytes = byBitrate
        .takeIf { it > 0L }
        ?: NEXT_EPISODE_PRELOAD_MIN_BYTES
    // Even the smallest cache, 256 MB, allows 128 MB here, so the result stays between 16 MB and
    // 128 MB.
    val cappedByCacheBudget = capacityBytes / 2L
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
        // Example: a 600 MB stream lasting 60 minutes, started at minute 15, leaves 450 MB.
        streamBytes > 0L && durationMs > 0L ->
            (streamBytes * (durationMs - startMs).coerceAtLeast(0L) / durationMs).coerceAtLeast(0L)
        sourceBitrate > 0 && durationMs > startMs ->
            sourceBitrate * (durationMs - startMs) / 8000L
        else -> null
    }
    // Falls back to the full cache size when the remaining size cannot be estimated.
    return (knownRemainingBytes ?: capacityBytes).coerceAtMost(capacityBytes)
}

internal fun playbackPositionBytes(
    positionMs: Long,
    durationMs: Long,
    streamBytes: Long,
    sourceBitrate: Int,
): Long = when {
    streamBytes > 0L && durationMs > 0L ->
        (streamBytes * positionMs.coerceAtLeast(0L) / durationMs)
            .coerceAtLeast(0L)
    // Milliseconds times bits per second, divided by 8000, gives bytes.
    sourceBitrate > 0 -> positionMs.coerceAtLeast(0L) * sourceBitrate / 8000L
    else -> 0L
}

internal fun cacheKeyForUrl(sourceUrl: String): String =
    EmbyCacheKeyFactory.buildCacheKey(DataSpec(Uri.parse(sourceUrl)))

/*
 * Snapshot of player metrics: buffering, bitrate, decoded, shown, dropped and skipped frame
 * counts, decoder name, lost audio buffers, startup phase timings and rebuffer totals. Every field
 * has a default, so a no-argument instance stands for playback that has not started.
 */
package de.brasatra.hdsky.model

/**
 * Fields ending in Ms hold milliseconds; because all properties are val, changing one value means
 * creating a new instance with copy().
 */
data class EmbyRuntimePlaybackStats(
    val bufferingPercent: Float = 0f,
    val networkBitrate: Long = 0L,
    val decodedVideoFrames: Int = 0,
    val displayedVideoFrames: Int = 0,
    val droppedVideoFrames: Int = 0,
    val skippedVideoFrames: Int = 0,
    val videoDecoderName: String = "",
    val lostAudioBuffers: Int = 0,
    val startupTimeMs: Long = 0L,
    val totalStartupTimeMs: Long = 0L,
    val sourcePreparationMs: Long = 0L,
    val mediaOpeningMs: Long = 0L,
    val firstBufferingMs: Long = 0L,
    val bufferingReadyMs: Long = 0L,
    val seekableMs: Long = 0L,
    val resumeAppliedMs: Long = 0L,
    val rebufferCount: Int = 0,
    val rebufferDurationMs: Long = 0L,
    val playbackHealth: String = "等待首帧"
)

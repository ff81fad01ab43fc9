/*
 * Bundles the player settings into one immutable value; every field has a default, so calling the
 * constructor with no arguments gives the starting configuration.
 */
package de.brasatra.hdsky.model

/**
 * Units are set per field by the name suffix: delays are Long milliseconds, the controls delay and
 * seek step are Int seconds, skipOutroPrimarySeconds alone is a Float, and the cache size is in
 * megabytes with a default of 1024.
 */
data class EmbyPlayerPreferences(
    val subtitleScale: Int = 30,
    val subtitleMargin: Int = 0,
    val subtitleDelayMs: Long = 0,
    val subtitleBackground: Boolean = false,
    val hdrSubtitleAutomatic: Boolean = true,
    val hdrSubtitleGain: Float = 1.5f,
    val audioDelayMs: Long = 0,
    val autoNextEpisode: Boolean = true,
    val autoSkipIntro: Boolean = false,
    val matchContentFrameRate: Boolean = true,
    val playbackCacheEnabled: Boolean = true,
    val playbackCacheSizeMb: Int = 1024,
    val playerControlsDelaySeconds: Int = 5,
    val seekStepSeconds: Int = 10,
    val skipIntroSeconds: Long = 0,
    val mergeVersions: Boolean = true,
    val skipOutroWithoutChapter: Boolean = false,
    val skipOutroPrimarySeconds: Float = 0f,
    val skipOutroSeconds: Long = 0,
    val useNextUpCountdown: Boolean = true,
    val detailedSeeking: Boolean = false,
    val forceTranscodingByDefault: Boolean = false,
)

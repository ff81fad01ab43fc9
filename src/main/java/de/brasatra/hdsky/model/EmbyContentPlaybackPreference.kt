/*
 * Per-item playback choices for audio, subtitle and playback rate.
 */
package de.brasatra.hdsky.model

data class EmbyContentPlaybackPreference(
    val preferredAudio: String = "",
    val preferredSubtitle: String = "",
    val playbackRate: Float = 1.0f,
)

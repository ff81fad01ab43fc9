/*
 * Gives the music stream's current volume as a fraction of its maximum.
 */
package de.brasatra.hdsky.ui.screens

import android.media.AudioManager
import kotlin.ranges.coerceAtLeast

internal class VolumeFractionProvider(
    private val audioManager: AudioManager,
) : () -> Float {
    override fun invoke(): Float {
        // Clamping to at least 1 avoids dividing by zero; e.g. volume 5 of max 15 gives about
        // 0.33.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume
    }
}

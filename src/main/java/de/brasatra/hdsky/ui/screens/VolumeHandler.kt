/*
 * Sets the music stream volume as a fraction of its maximum, truncating; for example, 0.5 with a
 * maximum of 15 gives step 7.
 */
package de.brasatra.hdsky.ui.screens

import android.media.AudioManager

internal class VolumeHandler(
    private val audioManager: AudioManager,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            (value * max).toInt(),
            0,
        )
    }
}

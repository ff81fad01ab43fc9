/*
 * Reads the player's playback position, clamping any negative value to zero.
 */
package de.brasatra.hdsky.ui.screens

import androidx.media3.exoplayer.ExoPlayer

internal class CurrentPositionProvider(private val player: ExoPlayer) : () -> Long {
    override fun invoke(): Long = player.currentPosition.coerceAtLeast(0L)
}

/*
 * Supplies a duration: the player's own value when it is positive, else the fallback given at
 * construction.
 */
package de.brasatra.hdsky.ui.screens

import androidx.media3.exoplayer.ExoPlayer

internal class DurationProvider(
    private val player: ExoPlayer,
    private val durationMs: Long,
) : () -> Long {
    override fun invoke(): Long {
        val duration = player.duration
        return if (duration > 0L) duration else durationMs
    }
}

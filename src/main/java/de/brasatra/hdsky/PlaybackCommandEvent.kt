/*
 * Pairs a command with a seek target in milliseconds, zero when unused.
 */
package de.brasatra.hdsky

data class PlaybackCommandEvent(
    val command: PlaybackCommand,
    val positionMs: Long = 0L
)

/*
 * Pairs a recovery step number with the message shown for it.
 */
package de.brasatra.hdsky.ui

internal data class EmbyPlaybackRecoveryDecision(
    val step: Int,
    val message: String,
)

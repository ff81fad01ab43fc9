/*
 * Carries one preparation outcome: source, loading flag or error message.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyPlaybackSource

data class NativeIsoState(
    val source: EmbyPlaybackSource? = null,
    val loading: Boolean = false,
    val error: String? = null,
)

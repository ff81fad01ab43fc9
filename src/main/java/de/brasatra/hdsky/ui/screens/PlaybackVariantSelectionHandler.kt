/*
 * Wraps a playback-variant callback so picking a variant first sets the shared menu state to null
 * and then hands the variant on unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlaybackVariant

internal class PlaybackVariantSelectionHandler(
    private val onSelectPlaybackVariant: (EmbyPlaybackVariant) -> Unit,
    private val menu: MutableState<PlayerMenu?>,
) : (EmbyPlaybackVariant) -> Unit {
    override fun invoke(variant: EmbyPlaybackVariant) {
        menu.value = null
        onSelectPlaybackVariant(variant)
    }
}

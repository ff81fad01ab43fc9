/*
 * Plays every detail item starting from the first; detailItems must not be empty, as first() then
 * throws.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState

private class PlayAllAction(
    private val onPlayItems: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
    private val state: EmbyMusicUiState,
) : () -> Unit {
    override fun invoke() = onPlayItems(state.detailItems.first(), state.detailItems)
}

/*
 * Places the lyrics card as a single lazy list item, passing it the whole music UI state and the
 * index of the active lyric line unchanged.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMusicUiState

internal class LyricsCardItemContent(
    private val state: EmbyMusicUiState,
    private val activeLyricIndex: Int,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
                MusicLyricsCard(
                    state = state,
                    activeLyricIndex = activeLyricIndex,
                )
    }
}

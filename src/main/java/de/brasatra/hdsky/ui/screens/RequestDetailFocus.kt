/*
 * Sets the first focus on a detail screen: non-series move focus down, while series with loaded
 * seasons wait one frame, then focus the season control or the episode control.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

import de.brasatra.hdsky.model.EmbyUiState

private suspend fun requestDetailFocus(
    isSeries: Boolean,
    state: EmbyUiState,
    detailFocusManager: FocusManager,
    navigation: TvDetailFocus,
) {
    // A series still loading or without seasons returns without moving focus.
    if (!isSeries || state.detailLoading || state.detailSeasons.isEmpty()) {
        if (!isSeries) {
            detailFocusManager.moveFocus(FocusDirection.Down)
        }
        return
    }
    // Wait for the next frame before requesting focus.
    withFrameNanos { }
    // Any exception from requestFocus is discarded, leaving focus unchanged.
    runCatching {
        // Seasons numbered 1, 1 and 2 give two distinct values, so the season control is focused.
        val seasonCount = state.detailSeasons.map { it.indexNumber }.distinct().size
        val target = if (seasonCount > 1) navigation.season else navigation.episode
        target.requestFocus()
    }
}

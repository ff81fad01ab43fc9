package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.screens.EmbyScreen

/**
 * The Watch tab: the video client's pages (sign-in, home rows, library, search, details) for the
 * signed-in portal account [ownerUid]. Playback itself is EmbyPlaybackHost, shown over the shell
 * while an item is selected.
 */
@Composable
fun TvWatchPage(state: EmbyUiState, viewModel: EmbyViewModel, ownerUid: Long = 0L) {
    EmbyScreen(state = state, viewModel = viewModel, ownerUid = ownerUid)
}

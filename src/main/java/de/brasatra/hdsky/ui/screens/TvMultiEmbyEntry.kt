package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyViewModel

/**
 * The Watch page of a portal account that may hold further media servers in its vault. The rows of
 * those servers (TvMultiEmbyContent) are not part of this build yet; the page is the signed-in
 * server's own screen.
 */
@Composable
fun TvMultiEmbyEntry(
    ownerUid: Long,
    state: EmbyUiState,
    viewModel: EmbyViewModel,
    content: @Composable () -> Unit,
) {
    content()
}

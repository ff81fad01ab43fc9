/*
 * Builds the shared header from the video and music library states. It passes each library's login
 * flag and user name, the music server URL input, the refresh callback and one combined busy flag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.model.EmbyUiState

internal class MediaRoomHeaderSection(
    private val videoState: EmbyUiState,
    private val musicState: EmbyMusicUiState,
    private val onRefresh: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The busy flag is true while either library loads. For example, video idle and music
        // loading still shows the header as loading.
        MediaRoomHeader(
            videoState.loggedIn,
            musicState.loggedIn,
            videoState.userName,
            musicState.userName,
            musicState.serverUrlInput,
            onRefresh,
            videoState.loading || musicState.loading
        )
    }
}

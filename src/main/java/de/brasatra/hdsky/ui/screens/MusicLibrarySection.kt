/*
 * Puts the music preview rows inside a library card. The card has a fixed title and subtitle, a
 * music-note icon, and an entry button that calls onOpenMusic.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState

internal class MusicLibrarySection(
    private val onOpenMusic: () -> Unit,
    private val musicState: EmbyMusicUiState,
    private val onPlayMusic: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        MediaRoomLibrarySection(
            "Emby 音乐库",
            "独立线路 · 最近听歌与音乐更新",
            { Icon(Icons.Filled.MusicNote, contentDescription = null) },
            "进入音乐",
            onOpenMusic
        ) {
            // A new MusicPreviewRowsContent is built and invoked each time this slot composes, so
            // the rows read the musicState and play callback captured by this section.
            MusicPreviewRowsContent(musicState, onPlayMusic)()
        }
    }
}

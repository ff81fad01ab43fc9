/*
 * Renders two music preview rows, recently played first and recently updated second. Both rows get
 * true and onPlayMusic. The music error text is appended below them when one is set.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState

internal class MusicPreviewRowsContent(
    private val musicState: EmbyMusicUiState,
    private val onPlayMusic: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit
) {
    @Composable
    operator fun invoke() {
        MediaRoomPreviewRow(
            "最近听歌",
            musicState.recentItems,
            "还没有最近听歌记录",
            true,
            onPlayMusic
        )
        MediaRoomPreviewRow(
            "最近更新",
            musicState.updatedItems,
            "暂时没有音乐更新",
            true,
            onPlayMusic
        )
        // Nothing extra is drawn when error is null. A non-null message appears in small light red
        // text under the rows.
        musicState.error?.let {
            Text(
                it,
                color = Color(0xFFFF9A9A),
                fontSize = 11.sp
            )
        }
    }
}

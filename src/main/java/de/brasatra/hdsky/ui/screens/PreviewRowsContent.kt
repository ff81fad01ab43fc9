/*
 * Shows the video recently played row and then the recently updated row, each with its own
 * empty-list text.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMediaItem

internal class PreviewRowsContent(
    private val videoRecent: List<EmbyMediaItem>,
    private val videoUpdated: List<EmbyMediaItem>
) {
    @Composable
    operator fun invoke() {
        // Unlike the music rows, these pass no flag and no play callback.
        MediaRoomPreviewRow(
            "最近播放",
            videoRecent,
            "还没有最近播放记录"
        )
        MediaRoomPreviewRow(
            "最近更新",
            videoUpdated,
            "暂时没有影视更新"
        )
    }
}

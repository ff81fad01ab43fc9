/*
 * Places the video preview rows inside a library card. The card has a movie icon and an entry
 * button that calls onOpenVideo.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMediaItem

internal class VideoLibrarySection(
    private val onOpenVideo: () -> Unit,
    private val videoRecent: List<EmbyMediaItem>,
    private val videoUpdated: List<EmbyMediaItem>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        MediaRoomLibrarySection(
            "Emby 影视库",
            "最近播放与最近更新",
            { Icon(Icons.Filled.Movie, contentDescription = null) },
            "进入观影",
            onOpenVideo
        ) {
            // The recent and updated lists are fixed when this section is built. New data reaches
            // the card only through a new VideoLibrarySection instance.
            PreviewRowsContent(videoRecent, videoUpdated)()
        }
    }
}

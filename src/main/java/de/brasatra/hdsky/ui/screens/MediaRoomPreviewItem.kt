/*
 * Builds the lazy-list item renderer for a media room preview: music items get a track card,
 * clickable only when onPlayMusic is given, and other items get a video card.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMediaItem

private fun mediaRoomPreviewItem(
    items: List<EmbyMediaItem>,
    isMusic: Boolean,
    onPlayMusic: ((EmbyMediaItem, List<EmbyMediaItem>) -> Unit)?,
    allItems: List<EmbyMediaItem>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    if (isMusic && onPlayMusic != null) {
        // Passes allItems rather than the preview slice as the play list.
        MusicTrackCard(item, onClick = musicPlayAction(onPlayMusic, item, allItems))
    } else if (isMusic) {
        MusicTrackCard(item)
    } else {
        RoomVideoCard(item)
    }
}

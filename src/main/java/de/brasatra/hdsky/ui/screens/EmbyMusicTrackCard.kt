/*
 * Wraps the music details content in a rounded, bordered panel card that forms one lazy list item.
 * Every input is passed unchanged to EmbyMusicDetailsContent, so this layer only adds the card
 * frame and side margins.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicHistoryEntry
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyPanel

@Composable
internal fun LazyItemScope.EmbyMusicTrackCard(
    selectedItem: EmbyMediaItem,
    isAudio: Boolean,
    historyEntry: EmbyMusicHistoryEntry?,
    state: EmbyMusicUiState,
    showPlaylistDialog: MutableState<Boolean>,
    onPlayTrack: (EmbyMediaItem) -> Unit,
    onResumeTrack: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onEnqueue: (EmbyMediaItem, Boolean) -> Unit,
    onDownload: (EmbyMediaItem) -> Unit,
    onPlayItems: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit
) {
    // Padding comes before fillMaxWidth, so the card fills the width left over after the 16 dp
    // side margins.
    Surface(modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = HDSkyPanel, border = BorderStroke(1.dp, HDSkyLine)) {
        // EmbyMusicDetailsContent takes all the arguments, and its result is called right away
        // with (). The body inside the Surface is produced by that second call.
        EmbyMusicDetailsContent(selectedItem, isAudio, historyEntry, state, showPlaylistDialog, onPlayTrack, onResumeTrack, onToggleFavorite, onEnqueue, onDownload, onPlayItems)()
    }
}

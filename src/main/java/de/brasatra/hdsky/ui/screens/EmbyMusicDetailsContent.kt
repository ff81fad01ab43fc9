/*
 * Renders the details panel for one selected Emby music item as composable content: a cover with
 * title, artist, album and type text on top, then an action row whose buttons depend on whether
 * the item is audio. Everything it draws comes from constructor values. Each button only forwards
 * the selected item to one of the injected callbacks, so playback, favouriting, queueing and
 * downloads are carried out by the caller. The playlist dialog is requested by writing true into
 * the shared showPlaylistDialog state, which its owner reads.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicHistoryEntry
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvTextButton

internal class EmbyMusicDetailsContent(
    private val selectedItem: EmbyMediaItem,
    private val isAudio: Boolean,
    private val historyEntry: EmbyMusicHistoryEntry?,
    private val state: EmbyMusicUiState,
    private val showPlaylistDialog: MutableState<Boolean>,
    private val onPlayTrack: (EmbyMediaItem) -> Unit,
    private val onResumeTrack: (EmbyMediaItem) -> Unit,
    private val onToggleFavorite: (EmbyMediaItem) -> Unit,
    private val onEnqueue: (EmbyMediaItem, Boolean) -> Unit,
    private val onDownload: (EmbyMediaItem) -> Unit,
    private val onPlayItems: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val item = selectedItem
        // Resuming is only offered once playback got past the first three seconds
        val entry = historyEntry?.takeIf { it.positionMs > 3000L }
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MusicDetailCover(item, Modifier.size(132.dp))
                Column(
                    modifier = Modifier.weight(1f).padding(start = 14.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(item.name, color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    // The artist line falls back from albumArtist to all artists joined with "、",
                    // then to a fixed placeholder when both are blank; e.g. albumArtist "" with
                    // artists [A, B] shows "A、B".
                    Text(
                        item.albumArtist.ifBlank { item.artists.joinToString("、") }.ifBlank { "未知艺术家" },
                        color = HDSkyMuted,
                        fontSize = 12.sp,
                    )
                    // A blank album drops this line entirely rather than leaving an empty gap.
                    item.album.takeIf { it.isNotBlank() }?.let { album ->
                        Text(album, color = HDSkyMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Text(itemTypeLabelForDetails(item), color = HDSkyMuted, fontSize = 11.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Audio items get per-track actions; any other item only gets a play-all button,
                // and only while state.detailItems has entries, so with an empty list this branch
                // draws nothing.
                if (isAudio) {
                    TvButton(
                        onClick = { onPlayTrack(item) },
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    ) {
                        Text("播放")
                    }
                    if (entry != null) {
                        TvTextButton(
                            onClick = { onResumeTrack(item) },
                        ) {
                            // Integer division gives whole seconds, e.g. positionMs 125000 gives
                            // 125 seconds and the label "2:05"; minutes are not capped, so 75
                            // minutes shows as "75:00".
                            val seconds = entry.positionMs / 1000
                            Text("继续 ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}")
                        }
                    }
                    TvIconButton(onClick = { onToggleFavorite(item) }) {
                        Icon(
                            if (item.isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                            contentDescription = null,
                        )
                    }
                    // The second onEnqueue argument is always false here; what it selects is
                    // decided by the caller.
                    TvIconButton(onClick = { onEnqueue(item, false) }) {
                        Icon(Icons.Filled.PlaylistAdd, contentDescription = null)
                    }
                    TvIconButton(onClick = { onDownload(item) }) {
                        Icon(Icons.Filled.Download, contentDescription = null)
                    }
                } else if (state.detailItems.isNotEmpty()) {
                    TvButton(
                        onClick = { onPlayItems(state.detailItems.first(), state.detailItems) },
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    ) {
                        Text("播放全部")
                    }
                }
                if (isAudio) {
                    TvTextButton(
                        onClick = remember(showPlaylistDialog) { { showPlaylistDialog.value = true } },
                    ) {
                        Text("加入歌单")
                    }
                }
            }
        }
    }
}

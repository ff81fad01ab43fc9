/*
 * Renders the detail screen for the currently selected Emby music item as one scrolling column,
 * with a playlist dialog layered outside it. The column holds a header, a track card, loading and
 * error rows, a track list for non-audio items, lyrics for audio items, genres and an overview,
 * each added only when its data is present. Every user action is passed back through the callback
 * parameters, so this code never changes the item or the queue itself. The dialog is driven by a
 * boolean state that is handed to the track card and cleared again by the dialog's own buttons.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.brasatra.hdsky.data.HDSkyImageCache
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkySurfaceDeep
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.ui.tv.tvClickable

@Composable
internal fun EmbyMusicDetailsScreen(
    state: EmbyMusicUiState,
    onGoBack: () -> Unit,
    onPlayTrack: (EmbyMediaItem) -> Unit,
    onResumeTrack: (EmbyMediaItem) -> Unit,
    onPlayItems: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
    onOpenQueue: () -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onEnqueue: (EmbyMediaItem, Boolean) -> Unit,
    onDownload: (EmbyMediaItem) -> Unit,
    onAddToPlaylist: (EmbyMediaItem, String) -> Unit,
    onCreatePlaylist: (EmbyMediaItem, String) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    playlists: List<EmbyMediaItem>,
) {
    // With no selected item the composable returns before emitting anything, so the screen is
    // empty rather than failing.
    val item = state.selectedItem ?: return
    // A case-insensitive match on "Audio" marks a single track; any other type is treated as a
    // container whose child items may be listed below.
    val isAudio = item.type.equals("Audio", ignoreCase = true)
    // Finds the history entry for this exact item id, or null if it has never been played; the
    // track card receives it as historyEntry.
    val historyItem = state.history.firstOrNull { it.item.id == item.id }
    // itemId 变化时重置 playlist dialog 状态，避免旧 dialog 状态串到新 item
    val itemKey = item.id
    // The track card receives this same state object as showPlaylistDialog, and the dialog further
    // down is composed only while its value is true.
    val showCreatePlaylist = remember(itemKey) { mutableStateOf(false) }
    val newPlaylistName = remember(itemKey) { mutableStateOf("") }
    // Picks the last lyric line whose start time has been reached. Lines without a start time
    // never match, so the result is -1 before the first timed line or when no line is timed. For
    // example, starts of 0, 5000 and 9000 ms at position 6200 give index 1.
    val activeLyricIndex = state.lyrics.indexOfLast { line -> val start = line.startMs; start != null && start <= state.positionMs }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { EmbyMusicHeaderRow(onGoBack = onGoBack, isAudio = isAudio, selectedItem = item, onOpenQueue = onOpenQueue) }

        item { EmbyMusicTrackCard(selectedItem = item, isAudio = isAudio, historyEntry = historyItem, state = state, showPlaylistDialog = showCreatePlaylist, onPlayTrack = onPlayTrack, onResumeTrack = onResumeTrack, onToggleFavorite = onToggleFavorite, onEnqueue = onEnqueue, onDownload = onDownload, onPlayItems = onPlayItems) }

        // A single loading row covers both the item's own details and its child items.
        if (state.detailLoading || state.detailItemsLoading) item { DetailLoadingItem() }

        state.detailError?.let { error ->
            item { EmbyMusicMessageText(message = error) }
        }

        // Audio items never show a child track list, and an empty list adds no card at all.
        if (!isAudio && state.detailItems.isNotEmpty()) {
            item { DetailTrackList(list = state.detailItems, onPlayItems = onPlayItems, onOpenItem = onOpenItem) }
        }

        if (isAudio) {
            item { MusicLyricsCard(state = state, activeLyricIndex = activeLyricIndex) }
        }

        // Only a non-empty genre list produces a row.
        val genreList = item.genres.takeIf { values -> values.isNotEmpty() }; if (genreList != null) item { GenresItem(genres = genreList) }
        if (item.overview.isNotBlank()) item { OverviewItem(overview = item.overview) }
    }

    // The dialog sits outside the LazyColumn, so it does not scroll with the content.
    if (showCreatePlaylist.value) {
        TvAlertDialog(
            onDismissRequest = { showCreatePlaylist.value = false },
            confirmButton = {
                TvTextButton(onClick = { CreatePlaylistClick(onCreatePlaylist, item, newPlaylistName, showCreatePlaylist) }, enabled = newPlaylistName.value.isNotBlank()) { CreatePlaylistLabel() }
            },
            dismissButton = { TvTextButton(onClick = { showCreatePlaylist.value = false }) { DismissLabel() } },
            title = { PlaylistDialogTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (playlists.isNotEmpty()) {
                        Text("选择已有列表", color = HDSkyMuted, fontSize = 12.sp)
                        // At most the first 12 playlists are offered as buttons; any further
                        // playlists are not listed here.
                        playlists.take(12).forEach { playlist ->
                            TvTextButton(
                                onClick = { AddToPlaylistClick(onAddToPlaylist, item, playlist, showCreatePlaylist) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { PlaylistItemLabel(playlist = playlist) }
                        }
                    }
                    TvOutlinedTextField(
                        value = newPlaylistName.value,
                        onValueChange = { newPlaylistName.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { PlaylistNameLabel() },
                        singleLine = true,
                    )
                }
            },
        )
    }
}

/**
 * Shows a card with a numbered list of tracks, where tapping a row opens that track and the play
 * button plays it within the list.
 */
@Composable
internal fun DetailTrackList(
    list: List<EmbyMediaItem>,
    onPlayItems: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
) {
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanel,
        border = androidx.compose.foundation.BorderStroke(1.dp, HDSkyLine),
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The heading counts the full list while only the first 100 rows are drawn. With 250
            // tracks it reads 250, but rows 1 to 100 appear.
            Text("曲目 ${list.size} 首", modifier = Modifier.padding(4.dp), color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            list.take(100).forEachIndexed { idx, track ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().tvClickable { onOpenItem(track) }.padding(vertical = 6.dp)) {
                    Text("${idx + 1}", modifier = Modifier.size(28.dp), color = HDSkyMuted, fontSize = 12.sp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(track.name, color = HDSkyText, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        // Artist names are joined with "、"; if that gives a blank string, the
                        // album artist is shown instead.
                        Text(track.artists.joinToString("、").ifBlank { track.albumArtist }, color = HDSkyMuted, fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    // The full list is passed on, not just the first 100 shown, so playback can
                    // continue past the visible rows.
                    TvIconButton(onClick = { TrackPlayClick(onPlayItems, track, list, idx) }) { TrackIcon() }
                }
            }
        }
    }
}

/**
 * Shows the lyrics in their own scrollable box and keeps the active line in view as playback
 * advances.
 */
@Composable
internal fun MusicLyricsCard(state: EmbyMusicUiState, activeLyricIndex: Int) {
    val lyricListState = rememberLazyListState()
    // 当前歌词行变化时滚动到该行
    LaunchedEffect(activeLyricIndex) {
        // The effect restarts whenever the index changes, which cancels any scroll still
        // animating. An index of -1 leaves the position untouched.
        if (activeLyricIndex >= 0) lyricListState.animateScrollToItem(activeLyricIndex)
    }
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanel,
        border = androidx.compose.foundation.BorderStroke(1.dp, HDSkyLine),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("歌词", color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            when {
                state.lyricsLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = HDSkyCyan, strokeWidth = 2.dp)
                    Text("正在读取歌词…", modifier = Modifier.padding(start = 8.dp), color = HDSkyMuted, fontSize = 12.sp)
                }

                // Loading takes precedence over showing lyrics, and the error or default text
                // appears only when neither applies. This list is nested inside the screen's outer
                // vertical LazyColumn, so it needs the fixed 300 dp height, because Compose does
                // not allow a vertical lazy list to take unbounded height inside another.
                state.lyrics.isNotEmpty() -> LazyColumn(modifier = Modifier.fillMaxWidth().height(300.dp), state = lyricListState) {
                    // LyricsColumnContent returns a function that is applied to this list scope to
                    // add the lyric rows.
                    LyricsColumnContent(state = state, activeLyricIndex = activeLyricIndex)(this)
                }

                else -> Text(state.lyricsError ?: "暂无歌词", color = HDSkyMuted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun DetailInfoCard(title: String, body: String) {
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanel,
        border = androidx.compose.foundation.BorderStroke(1.dp, HDSkyLine),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(title, color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(body, modifier = Modifier.padding(top = 7.dp), color = HDSkyMuted, fontSize = 12.sp)
        }
    }
}

/**
 * A blank poster URL shows a music-note placeholder instead of attempting an image load.
 */
@Composable
internal fun MusicDetailCover(item: EmbyMediaItem, modifier: Modifier) {
    if (item.posterUrl.isBlank()) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) { Surface(shape = RoundedCornerShape(15.dp), color = HDSkySurfaceDeep) { CoverPlaceholderIcon() } }
    } else {
        val context = LocalContext.current
        // Keyed on the context, so the shared loader is fetched once rather than on every
        // recomposition.
        val imageLoader = remember(context) { HDSkyImageCache.loader(context) }
        AsyncImage(model = item.posterUrl, contentDescription = item.name, imageLoader = imageLoader, modifier = modifier)
    }
}

/**
 * Maps known Emby type names case-insensitively to display labels. A blank type becomes a generic
 * label, and any other type is shown as it is, for example "BoxSet".
 */
internal fun itemTypeLabelForDetails(item: EmbyMediaItem): String = when {
    item.type.equals("Audio", true) -> "歌曲"
    item.type.equals("MusicVideo", true) -> "音乐视频"
    item.type.equals("MusicAlbum", true) -> "专辑"
    item.type.equals("MusicArtist", true) -> "艺术家"
    item.type.equals("Genre", true) -> "流派"
    item.type.equals("Playlist", true) -> "播放列表"
    item.type.equals("Channel", true) -> "频道"
    item.type.isBlank() -> "媒体"
    else -> item.type
}

@Composable
private fun DetailLoadingItem() {
    Text("正在读取…", modifier = Modifier.padding(horizontal = 16.dp), color = HDSkyMuted, fontSize = 12.sp)
}

/**
 * Applies the content function returned by GenresInfoItemContent to this item scope.
 */
@Composable
private fun LazyItemScope.GenresItem(genres: List<String>) = GenresInfoItemContent(genres)(this)

@Composable
private fun LazyItemScope.OverviewItem(overview: String) = OverviewInfoItemContent(overview)(this)

@Composable
private fun CreatePlaylistLabel() = Text("创建并加入")

@Composable
private fun DismissLabel() = Text("取消")

@Composable
private fun PlaylistDialogTitle() = Text("加入歌单")

@Composable
private fun PlaylistItemLabel(playlist: EmbyMediaItem) = Text(playlist.name)

@Composable
private fun PlaylistNameLabel() = Text("新歌单名称")

@Composable
private fun TrackIcon() = Icon(Icons.Filled.PlayArrow, contentDescription = "播放", tint = HDSkyCyan)

@Composable
private fun CoverPlaceholderIcon() = Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(38.dp), tint = HDSkyCyan)

/**
 * Sends the typed name, then closes the dialog. The name is not cleared, so reopening the dialog
 * for the same item shows the previous text until the item id changes.
 */
private fun CreatePlaylistClick(
    onCreatePlaylist: (EmbyMediaItem, String) -> Unit,
    item: EmbyMediaItem,
    name: MutableState<String>,
    show: MutableState<Boolean>,
) {
    onCreatePlaylist(item, name.value)
    show.value = false
}

/**
 * Passes the chosen playlist's id, not its name, and closes the dialog.
 */
private fun AddToPlaylistClick(
    onAddToPlaylist: (EmbyMediaItem, String) -> Unit,
    item: EmbyMediaItem,
    playlist: EmbyMediaItem,
    show: MutableState<Boolean>,
) {
    onAddToPlaylist(item, playlist.id)
    show.value = false
}

/** Plays the whole list from the tapped track ([index] is its row). */
@Suppress("UNUSED_PARAMETER")
private fun TrackPlayClick(
    onPlayItems: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
    track: EmbyMediaItem,
    list: List<EmbyMediaItem>,
    index: Int,
) = onPlayItems(track, list)

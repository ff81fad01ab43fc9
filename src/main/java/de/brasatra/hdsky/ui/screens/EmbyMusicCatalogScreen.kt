/*
 * Renders one music section of an Emby catalog as a scrolling list for a TV interface: a header, a
 * search field for the search section only, then an error line, a loading or empty message, or one
 * card per item. Everything shown comes from the passed EmbyMusicUiState, and user actions go back
 * out through callbacks, so the screen keeps no state of its own. Each card is matched to its
 * download by item id, and the download's DownloadManager status decides which controls and status
 * text the card shows.
 */
package de.brasatra.hdsky.ui.screens

import android.app.DownloadManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicDownload
import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * Shows one button per section in enum declaration order, leaving out SEARCH, and reports the
 * tapped section through onOpenSection.
 */
@Composable
fun MusicSectionRow(
    onOpenSection: (EmbyMusicSection) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("音乐分类", modifier = Modifier.padding(horizontal = 16.dp), color = HDSkyText, fontWeight = FontWeight.Bold)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(EmbyMusicSection.values().filter { it != EmbyMusicSection.SEARCH }) { section ->
                TvTextButton(onClick = { onOpenSection(section) }) {
                    Text(section.label)
                }
            }
        }
    }
}

/**
 * The query is hoisted: the field shows only what the caller passes back after onQueryChange. The
 * trailing button and the keyboard's search action both call onSearch.
 */
@Composable
fun MusicSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit
) {
    TvOutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        placeholder = { Text("搜索歌曲、专辑或艺术家") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = { TvTextButton(onClick = onSearch) { Text("搜索") } },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
    )
}

@Composable
fun EmbyMusicCatalogScreen(
    state: EmbyMusicUiState,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onOpenQueue: () -> Unit,
    onPlayDownloaded: (EmbyMusicDownload) -> Unit,
    onRemoveDownload: (EmbyMusicDownload) -> Unit
) {
    // With no selected section, nothing is composed at all, not even the header.
    val section = state.selectedSection ?: return
    // Downloads indexed by the id of their media item
    val downloadByItemId = state.downloads.associateBy { it.item.id }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            MusicCatalogHeader(
                onGoBack = onGoBack,
                section = section,
                onOpenQueue = onOpenQueue,
                onRefresh = onRefresh
            )
        }
        // The search bar is only added for the SEARCH section, directly under the header.
        if (section == EmbyMusicSection.SEARCH) {
            item {
                MusicSearchBar(
                    query = state.searchQuery,
                    onQueryChange = onQueryChange,
                    onSearch = onSearch
                )
            }
        }
        // An error line does not end the list, so it can appear above loading, empty or item
        // content.
        state.sectionError?.let { error ->
            item { MusicMessageItem(error) }
        }
        // The loading text replaces the list only while there are no items yet; when a reload runs
        // with items present, the current items stay visible. Returning from the builder lambda
        // adds nothing after this point.
        if (state.sectionLoading && state.sectionItems.isEmpty()) {
            item { LoadingSectionItem() }
            return@LazyColumn
        }
        // Reached only when not loading, so an empty list here means the section really has no
        // content.
        if (state.sectionItems.isEmpty()) {
            item { EmptySectionItem(section) }
            return@LazyColumn
        }
        // Lazy list keys must be unique within the list, or LazyColumn throws, so MusicTrackKey
        // must not repeat for the items of one section.
        items(state.sectionItems, key = { item -> MusicTrackKey(item) }) { item ->
            val download = downloadByItemId[item.id]
            MusicCatalogItemCard(
                item = item,
                download = download,
                onClick = { onOpenItem(item) },
                onPlayDownloaded = download?.let { { onPlayDownloaded(it) } },
                onRemoveDownload = download?.let { { onRemoveDownload(it) } }
            )
        }
    }
}

/**
 * The whole card opens the item. A play button appears only for a successful download with a play
 * callback. A delete button appears whenever a remove callback exists, whatever the download
 * status. The queue icon appears only when there is neither a remove callback nor a download.
 */
@Composable
internal fun MusicCatalogItemCard(
    item: EmbyMediaItem,
    download: EmbyMusicDownload?,
    onClick: () -> Unit,
    onPlayDownloaded: (() -> Unit)?,
    onRemoveDownload: (() -> Unit)?
) {
    Surface(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .tvClickable(onClick = onClick),
        shape = RoundedCornerShape(15.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyLine)
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            MusicCover(item, modifier = Modifier.size(64.dp))
            // weight(1f) gives the text column all leftover width, so the buttons keep their size
            // at the row's end and long names are ellipsized instead.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(item.name, color = HDSkyText, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    text = catalogSubtitle(item),
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The status line appears for every download state, including failed and unknown
                // ones.
                download?.let {
                Text(
                        text = downloadStatus(it),
                        color = HDSkyMuted,
                        fontSize = 10.sp
                    )
                }
            }
            if (download?.status == DownloadManager.STATUS_SUCCESSFUL && onPlayDownloaded != null) {
                TvIconButton(onClick = onPlayDownloaded) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = "播放")
                }
            }
            if (onRemoveDownload != null) {
                TvTextButton(onClick = onRemoveDownload) {
                    Icon(Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("删除", fontSize = 10.sp)
                }
            } else if (download == null) {
                Icon(Icons.Filled.QueueMusic, contentDescription = null, tint = HDSkyCyan)
            }
        }
    }
}

/**
 * Picks the subtitle by item type, compared without regard to case. For Audio, a non-blank
 * albumArtist wins; otherwise the artists are joined, so ["A", "B"] gives "A、B", and an empty list
 * falls back to a fixed label. Albums append the year only when it is above zero, so 2001 adds " ·
 * 2001". Any other type is shown as its raw type string, with a fixed label if that is blank.
 */
private fun catalogSubtitle(item: EmbyMediaItem): String {
    return when {
        item.type.equals("Audio", ignoreCase = true) -> item.albumArtist?.takeIf { it.isNotBlank() } ?: item.artists.joinToString("、").ifBlank { "歌曲" }
        item.type.equals("MusicAlbum", ignoreCase = true) -> "专辑" + (item.year?.takeIf { it > 0 }?.let { " · $it" } ?: "")
        item.type.equals("MusicArtist", ignoreCase = true) -> "艺术家"
        item.type.equals("Genre", ignoreCase = true) -> "流派"
        item.type.equals("Playlist", ignoreCase = true) -> "播放列表"
        else -> item.type.ifBlank { "音乐内容" }
    }
}

/**
 * Maps DownloadManager status constants to text. Only running and paused downloads add a progress
 * figure; any unmatched status gets a generic label.
 */
private fun downloadStatus(download: EmbyMusicDownload): String {
    return when (download.status) {
        DownloadManager.STATUS_PENDING -> "等待下载"
        DownloadManager.STATUS_RUNNING -> "下载中 ${downloadProgress(download)}"
        DownloadManager.STATUS_PAUSED -> "下载已暂停 ${downloadProgress(download)}"
        DownloadManager.STATUS_SUCCESSFUL -> "已下载，可离线播放"
        DownloadManager.STATUS_FAILED -> "下载失败"
        else -> "下载状态未知"
    }
}

/**
 * Computes a whole percent with integer division, so 3,500,000 of 10,000,000 bytes gives "35%" and
 * 999 of 1,000 gives "99%". When the total is not positive, an ellipsis is shown so the division
 * never runs by zero.
 */
private fun downloadProgress(download: EmbyMusicDownload): String {
    val total = download.totalBytes
    val downloaded = download.bytesDownloaded
    return if (total > 0) "${(downloaded * 100 / total).toInt()}%" else "…"
}

/**
 * The title takes all free width, which keeps back at the left edge and the queue and refresh
 * buttons at the right edge.
 */
@Composable
private fun MusicCatalogHeader(
    onGoBack: () -> Unit,
    section: EmbyMusicSection,
    onOpenQueue: () -> Unit,
    onRefresh: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TvIconButton(onClick = onGoBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        Text(section.label, modifier = Modifier.weight(1f), color = HDSkyText, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
        TvIconButton(onClick = onOpenQueue) { Icon(Icons.Filled.QueueMusic, contentDescription = "查看播放队列") }
        TvIconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }
    }
}

@Composable
private fun LoadingSectionItem() {
    // Uses the same 16 dp side padding as the cards so the message lines up with them.
    Text("正在读取...", color = HDSkyMuted, modifier = Modifier.padding(horizontal = 16.dp))
}

@Composable
private fun EmptySectionItem(section: EmbyMusicSection) {
    // The section label is put in front of the message text, so the user sees which section has no
    // content.
    Text("${section.label}暂无内容。", color = HDSkyMuted, modifier = Modifier.padding(horizontal = 16.dp))
}

/*
 * Renders a browser for an Emby music library as one lazy list. The list holds a header row with
 * back, title, breadcrumb, item count and refresh, then an optional error line, then either a
 * loading or empty placeholder or one card per browse item. All data is read from
 * EmbyMusicUiState, and every user action is passed upward through the callbacks, so navigation
 * and loading happen in the caller. The back button and each card choose between two callbacks,
 * based on browse depth or on whether the item is a container. Cards show a poster through the
 * loader from HDSkyImageCache, or a fallback icon, plus a type label from itemTypeLabel.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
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
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * This screen holds no state of its own, so the list only changes when the caller supplies a new
 * state after a callback.
 */
@Composable
fun EmbyMusicLibraryScreen(
    state: EmbyMusicUiState,
    onGoBack: () -> Unit,
    onGoBackBrowse: () -> Unit,
    onRefresh: () -> Unit,
    onOpenContainer: (EmbyMediaItem) -> Unit,
    onOpenDetails: (EmbyMediaItem) -> Unit
) {
    // The last entry of browsePath is the folder currently shown. It is null at the library root,
    // where the title falls back to the default label.
    val current = state.browsePath.lastOrNull()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(bottom = 28.dp)
    ) {
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back steps up one browse level while any path remains, and it leaves the screen
                // through onGoBack only at the root. For example, a path of [A, B] calls
                // onGoBackBrowse and an empty path calls onGoBack.
                TvIconButton(onClick = {
                    if (state.browsePath.isNotEmpty()) onGoBackBrowse() else onGoBack()
                }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        current?.name ?: "音乐媒体库",
                        color = HDSkyText,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // The breadcrumb joins all path names, so a path of [Artists, Foo] renders as
                    // "Artists / Foo". It is empty at the root and is cut to one line with an
                    // ellipsis.
                    Text(
                        state.browsePath.joinToString(" / ") { it.name },
                        color = HDSkyMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Counts only the items loaded into state, not any total held by the server.
                Text(
                    "${state.browseItems.size} 项",
                    color = HDSkyMuted,
                    fontSize = 11.sp
                )
                // Refresh is disabled while browseLoading is true, so a second load cannot be
                // started until the current one finishes.
                TvIconButton(onClick = onRefresh, enabled = !state.browseLoading) {
                    Icon(Icons.Filled.Refresh, contentDescription = "刷新")
                }
            }
        }
        // The error is shown above the items rather than in place of them, so any earlier items
        // stay visible beneath it.
        state.browseError?.let { error ->
            item {
                Text(
                    error,
                    color = Color(0xFFFF9A9A),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
        }
        // The placeholder appears only when nothing is loaded yet, so a reload that already has
        // items keeps showing them. Returning from the LazyColumn builder stops any further items
        // from being added.
        if (state.browseLoading && state.browseItems.isEmpty()) {
            item {
                Text("正在读取...", color = HDSkyMuted, modifier = Modifier.padding(horizontal = 16.dp))
            }
            return@LazyColumn
        }
        // Reached only when loading has finished with an empty list, so this is a real empty
        // result rather than a pending one.
        if (state.browseItems.isEmpty()) {
            item {
                Text("没有找到可显示的内容。", color = HDSkyMuted, modifier = Modifier.padding(horizontal = 16.dp))
            }
            return@LazyColumn
        }
        // Keying by id keeps each item's identity across updates. LazyColumn requires unique keys,
        // so two items sharing an id in browseItems would fail here.
        items(
            state.browseItems,
            key = { it.id }
        ) { item ->
            MusicBrowseItemCard(item = item) {
                // Containers open a deeper browse level through onOpenContainer, and every other
                // item goes to onOpenDetails.
                if (item.isContainer) onOpenContainer(item) else onOpenDetails(item)
            }
        }
    }
}

/**
 * The whole Surface is the click target through tvClickable, so the card has no separate buttons.
 */
@Composable
private fun MusicBrowseItemCard(
    item: EmbyMediaItem,
    onClick: () -> Unit
) {
    Surface(
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyLine),
        shape = RoundedCornerShape(15.dp),
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .tvClickable(onClick = onClick)
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank posterUrl, whether empty or whitespace, gets a 64dp placeholder tile, so
            // rows keep the same height as rows with artwork.
            if (item.posterUrl.isBlank()) {
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(HDSkySurfaceDeep),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (item.isContainer || item.type.equals("Channel", ignoreCase = true)) {
                            Icons.Filled.Folder
                        } else {
                            Icons.Filled.MusicNote
                        },
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = HDSkyCyan
                    )
                }
            } else {
                val context = LocalContext.current
                // Keying remember on context builds the image loader once per context instead of
                // on every recomposition.
                val imageLoader = remember(context) { HDSkyImageCache.loader(context) }
                AsyncImage(
                    model = item.posterUrl,
                    contentDescription = item.name,
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    imageLoader = imageLoader,
                    contentScale = ContentScale.Crop
                )
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    item.name,
                    color = HDSkyText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(item.itemTypeLabel(), color = HDSkyMuted, fontSize = 11.sp)
                // The overview line is added only when the text is not blank, which keeps cards
                // without an overview shorter.
                item.overview.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        color = HDSkyMuted,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The trailing icon repeats the container-or-channel test from the placeholder, but
            // uses the library icon instead of the folder.
            Icon(
                if (item.isContainer || item.type.equals("Channel", ignoreCase = true)) {
                    Icons.Filled.LibraryMusic
                } else {
                    Icons.Filled.MusicNote
                },
                contentDescription = null,
                tint = HDSkyCyan
            )
        }
    }
}

/**
 * The first matching branch wins, so a specific type name comes before isContainer, and a
 * container typed Channel still gets the channel label. Any other type shows its raw string, or
 * the fallback label when blank. For example, a non-container of type "Playlist" shows "Playlist".
 */
private fun EmbyMediaItem.itemTypeLabel(): String {
    return when {
        type.equals("Audio", ignoreCase = true) -> "歌曲"
        type.equals("MusicVideo", ignoreCase = true) -> "音乐视频"
        type.equals("Channel", ignoreCase = true) -> "频道"
        isContainer -> "文件夹"
        else -> type.ifBlank { "媒体" }
    }
}

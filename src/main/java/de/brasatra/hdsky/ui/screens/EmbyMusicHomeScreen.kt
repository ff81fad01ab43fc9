/*
 * Picks one music screen from the UI state and builds the home listing shown when no sub-screen is
 * selected. EmbyMusicHomeScreen checks a fixed priority of conditions and hands each target screen
 * only the callbacks it needs. When none applies, MusicHomeContent lays out a vertical list:
 * header, error, now-playing bar, library chips, search, section shortcuts and two horizontal
 * track rows. Nothing here holds state of its own, so everything drawn comes from the passed UI
 * and playback state, and every user action leaves through a callback. MusicTrackCard is public
 * and draws a square cover with title, artist and an optional album line.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicDownload
import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * Shows exactly one screen per composition, and the when branches are checked top-down, so the
 * order is the precedence. A selected item beats an open queue, the queue beats settings, settings
 * beat a section, and a section beats a library. For example, with selectedItem set and showQueue
 * true, details is shown, and the queue appears only after onCloseDetails clears the item.
 */
@Composable
fun EmbyMusicHomeScreen(
    state: EmbyMusicUiState,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onOpenLibrary: (EmbyLibrary) -> Unit,
    onOpenContainer: (EmbyMediaItem) -> Unit,
    onOpenDetails: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onEnqueue: (EmbyMediaItem, Boolean) -> Unit,
    onDownload: (EmbyMediaItem) -> Unit,
    onAddToPlaylist: (EmbyMediaItem, String) -> Unit,
    onCreatePlaylist: (EmbyMediaItem, String) -> Unit,
    onGoBackBrowse: () -> Unit,
    onRefreshBrowse: () -> Unit,
    onRefreshSection: () -> Unit,
    onCloseDetails: () -> Unit,
    onOpenSection: (EmbyMusicSection) -> Unit,
    onCloseSection: () -> Unit,
    onOpenQueue: () -> Unit,
    onCloseQueue: () -> Unit,
    onOpenSettings: () -> Unit,
    onCloseSettings: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onSkipPrevious: () -> Unit,
    onCycleRepeat: () -> Unit,
    onShuffleChanged: (Boolean) -> Unit,
    onSetSpeed: (Float) -> Unit,
    onSetSleepTimer: (Int) -> Unit,
    onPlayQueueItem: (Int) -> Unit,
    onRemoveQueueItem: (Int) -> Unit,
    onMoveQueueItem: (Int, Int) -> Unit,
    onClearQueue: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onRefreshDownloads: () -> Unit,
    onPlayDownloaded: (EmbyMusicDownload) -> Unit,
    onRemoveDownload: (EmbyMusicDownload) -> Unit,
    playbackState: EmbyMusicPlaybackState,
    onPlayTrack: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
    onResumeTrack: (EmbyMediaItem) -> Unit,
    onTogglePlayback: () -> Unit,
    onSkipNext: () -> Unit
) {
    when {
        // The single-track callback wraps the track in a one-element list, so playing through it
        // hands onPlayTrack only that track, while onPlayItems passes the caller's own list
        // straight through.
        state.selectedItem != null -> EmbyMusicDetailsScreen(
            state = state,
            onGoBack = onCloseDetails,
            onPlayTrack = { onPlayTrack(it, listOf(it)) },
            onResumeTrack = onResumeTrack,
            onPlayItems = onPlayTrack,
            onOpenQueue = onOpenQueue,
            onToggleFavorite = onToggleFavorite,
            onEnqueue = onEnqueue,
            onDownload = onDownload,
            onAddToPlaylist = onAddToPlaylist,
            onCreatePlaylist = onCreatePlaylist,
            onOpenItem = onOpenDetails,
            playlists = state.playlists
        )
        // The queue screen is the only branch here that gets playback state together with the
        // transport, seek, repeat, shuffle and queue-editing callbacks.
        state.showQueue -> EmbyMusicQueueScreen(
            state = state,
            playbackState = playbackState,
            onGoBack = onCloseQueue,
            onOpenSettings = onOpenSettings,
            onToggle = onTogglePlayback,
            onPrevious = onSkipPrevious,
            onNext = onSkipNext,
            onSeekTo = onSeekTo,
            onSeekBack = onSeekBack,
            onSeekForward = onSeekForward,
            onCycleRepeat = onCycleRepeat,
            onShuffleChanged = onShuffleChanged,
            onPlayItem = onPlayQueueItem,
            onRemoveItem = onRemoveQueueItem,
            onMoveItem = onMoveQueueItem,
            onClear = onClearQueue
        )
        // Settings only receives speed and sleep-timer changes, plus its own close callback.
        state.showSettings -> EmbyMusicSettingsScreen(
            state = state,
            onBack = onCloseSettings,
            onSpeedChange = onSetSpeed,
            onSleepTimerChange = onSetSleepTimer
        )
        // Refresh is routed by section: DOWNLOADS uses onRefreshDownloads and every other section
        // uses onRefreshSection, so adding a section with its own loader means extending this
        // condition.
        state.selectedSection != null -> EmbyMusicCatalogScreen(
            state = state,
            onGoBack = onCloseSection,
            onRefresh = if (state.selectedSection == EmbyMusicSection.DOWNLOADS) onRefreshDownloads else onRefreshSection,
            onQueryChange = onQueryChange,
            onSearch = onSearch,
            onOpenItem = onOpenDetails,
            onOpenQueue = onOpenQueue,
            onPlayDownloaded = onPlayDownloaded,
            onRemoveDownload = onRemoveDownload
        )
        // Receives both the top-level onGoBack and onGoBackBrowse, with onRefreshBrowse rather
        // than the home refresh.
        state.selectedLibrary != null -> EmbyMusicLibraryScreen(
            state = state,
            onGoBack = onGoBack,
            onGoBackBrowse = onGoBackBrowse,
            onRefresh = onRefreshBrowse,
            onOpenContainer = onOpenContainer,
            onOpenDetails = onOpenDetails
        )
        else -> MusicHomeContent(
            state = state,
            onGoBack = onGoBack,
            onRefresh = onRefresh,
            onLogout = onLogout,
            onOpenLibrary = onOpenLibrary,
            onOpenDetails = onOpenDetails,
            onOpenCurrentItem = { onOpenDetails(it) },
            onOpenSection = onOpenSection,
            onOpenQueue = onOpenQueue,
            onOpenSettings = onOpenSettings,
            onQueryChange = onQueryChange,
            onSearch = onSearch,
            playbackState = playbackState,
            onTogglePlayback = onTogglePlayback,
            onSkipNext = onSkipNext,
            onSkipPrevious = onSkipPrevious
        )
    }
}

/**
 * Renders the home listing as lazy items whose presence depends on state, so the item count varies
 * between compositions. The header, search bar, section row and both track sections are always
 * emitted.
 */
@Composable
private fun MusicHomeContent(
    state: EmbyMusicUiState,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onOpenLibrary: (EmbyLibrary) -> Unit,
    onOpenDetails: (EmbyMediaItem) -> Unit,
    onOpenCurrentItem: (EmbyMediaItem) -> Unit,
    onOpenSection: (EmbyMusicSection) -> Unit,
    onOpenQueue: () -> Unit,
    onOpenSettings: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    playbackState: EmbyMusicPlaybackState,
    onTogglePlayback: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit
) {
    // The 28dp bottom padding and 14dp spacing apply between every item, including the conditional
    // ones.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            MusicHomeHeader(
                onGoBack = onGoBack,
                onOpenSettings = onOpenSettings,
                onLogout = onLogout,
                onRefresh = onRefresh,
                state = state
            )
        }

        // The error item appears directly under the header only when state.error is non-null, and
        // it shows that message as is.
        state.error?.let { error ->
            item { MusicMessageItem(error) }
        }

        // The now-playing bar is emitted if any of the three conditions holds. So a load in
        // progress or a playback error keeps the bar visible even before any current item exists.
        if (playbackState.currentItem != null || playbackState.isLoading || playbackState.errorMessage != null) {
            item {
                MusicNowPlayingItem(
                    playbackState = playbackState,
                    onTogglePlayback = onTogglePlayback,
                    onSkipPrevious = onSkipPrevious,
                    onSkipNext = onSkipNext,
                    onOpenQueue = onOpenQueue,
                    onOpenCurrentItem = onOpenCurrentItem
                )
            }
        }

        // When there are no libraries, the whole row and its header are left out rather than shown
        // empty.
        if (state.libraries.isNotEmpty()) {
            item { MusicLibraryRow(state.libraries, onOpenLibrary) }
        }

        item { MusicSearchBar(state.searchQuery, onQueryChange, onSearch) }
        item { MusicSectionRow(onOpenSection) }
        // Each track section is always emitted and handles its own empty case with the message
        // passed as the fourth argument. This means an empty list still shows the title and a hint
        // line.
        item { MusicTrackSection("最近听歌", "来自 Emby 播放记录", state.recentItems, "还没有最近听歌记录", onOpenDetails) }
        item { MusicTrackSection("最近更新", "Emby 音乐库的新内容", state.updatedItems, "暂时没有读取到音乐内容", onOpenDetails) }

        // The combined empty state appears only when all three lists are empty at once. For
        // example, with no libraries but one recent item, it is skipped and only the updated
        // section shows its own empty message.
        if (
            state.libraries.isEmpty() &&
            state.recentItems.isEmpty() &&
            state.updatedItems.isEmpty()
        ) {
            item { EmptyMusicLibraryState() }
        }
    }
}

/**
 * Draws a header line with an icon, a title and a count, followed by a horizontal row of tappable
 * library chips.
 */
@Composable
private fun MusicLibraryRow(
    libraries: List<EmbyLibrary>,
    onOpenLibrary: (EmbyLibrary) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.LibraryMusic,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = HDSkyCyan
            )
            Spacer(Modifier.width(7.dp))
            Text(
                "\u97f3\u4e50\u5a92\u4f53\u5e93",
                color = HDSkyText,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(7.dp))
            // The count comes from libraries.size, so three libraries render as "3" followed by
            // the escaped suffix.
            Text(
                "${libraries.size} \u4e2a",
                color = HDSkyMuted,
                fontSize = 11.sp
            )
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Library ids are used as lazy keys, so they must be unique within the list, because
            // Compose lazy layouts reject duplicate keys at runtime.
            items(libraries, key = { it.id }) { library ->
                Surface(
                    modifier = Modifier.tvClickable { onOpenLibrary(library) },
                    shape = RoundedCornerShape(8.dp),
                    color = HDSkyCyan.copy(alpha = 0.12f)
                ) {
                    Text(
                        library.name,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = HDSkyText,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * Draws a titled row of track cards, or the given empty message in place of the row when the list
 * has no items.
 */
@Composable
private fun MusicTrackSection(
    title: String,
    subtitle: String,
    items: List<EmbyMediaItem>,
    emptyMessage: String,
    onOpenTrack: (EmbyMediaItem) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // Bottom alignment lines the 11sp subtitle up with the base of the 17sp title rather than
        // centring it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Text(title, color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
        }
        // An empty list swaps the LazyRow for a plain text line, so no lazy container is built for
        // zero items.
        if (items.isEmpty()) {
            Text(
                emptyMessage,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = HDSkyMuted,
                fontSize = 12.sp
            )
        } else {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are keyed by id, so the same track id appearing twice in one list would
                // break the row; each card opens its own item.
                items(items, key = { it.id }) { item ->
                    MusicTrackCard(item, onClick = { onOpenTrack(item) })
                }
            }
        }
    }
}

/**
 * Card width is fixed at 168dp and is chained after the caller's modifier. When onClick is null,
 * the card is display-only and shows no play badge.
 */
@Composable
fun MusicTrackCard(
    item: EmbyMediaItem,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    val cardModifier = modifier.width(168.dp)
    // The click modifier is attached only when a callback exists, so a null onClick leaves the
    // card with no click target at all.
    Column(modifier = if (onClick != null) cardModifier.tvClickable(onClick = onClick) else cardModifier) {
        Box {
            // The aspect ratio of 1 makes the cover as tall as it is wide, 168dp, whatever the
            // image size.
            MusicCover(
                item,
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
            )
            // Play badge is only shown when the card is clickable
            if (onClick != null) {
                // The 32dp badge sits 8dp in from the cover's bottom-right corner, and the icon is
                // padded 6dp inside it.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                        .size(32.dp),
                    shape = CircleShape,
                    color = HDSkyCyan
                ) {
                    Icon(
                        Icons.Filled.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.padding(6.dp)
                    )
                }
            }
        }
        // Titles are limited to one ellipsized line, so long names never change the card height.
        Text(
            item.name,
            modifier = Modifier.padding(start = 5.dp, top = 6.dp),
            color = HDSkyText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The artist falls back in steps: albumArtist first; if that is blank, the artists joined
        // with the escaped separator; if still blank, the placeholder. For example, a blank
        // albumArtist with artists A and B gives A, separator, B, while an empty artists list
        // joins to an empty string and falls through to the placeholder.
        val artist = item.albumArtist.ifBlank { item.artists.joinToString("\u3001") }
        Text(
            artist.ifBlank { "\u672a\u77e5\u827a\u672f\u5bb6" },
            modifier = Modifier.padding(start = 5.dp, top = 2.dp),
            color = HDSkyMuted,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The album line is skipped entirely when blank, so cards with and without an album differ
        // in height by one text line.
        item.album.takeIf { it.isNotBlank() }?.let { album ->
            Text(
                album,
                modifier = Modifier.padding(start = 5.dp, top = 1.dp),
                color = HDSkyMuted.copy(alpha = 0.78f),
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

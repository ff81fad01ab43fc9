/*
 * Wraps the now-playing bar as a lazy list item and passes the playback controls through
 * unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import de.brasatra.hdsky.model.EmbyMediaItem

@Composable
fun LazyItemScope.MusicNowPlayingItem(
    playbackState: EmbyMusicPlaybackState,
    onTogglePlayback: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSkipNext: () -> Unit,
    onOpenQueue: () -> Unit,
    onOpenCurrentItem: (EmbyMediaItem) -> Unit,
) {
    MusicNowPlayingBar(
        state = playbackState,
        onTogglePlayback = onTogglePlayback,
        onSkipPrevious = onSkipPrevious,
        onSkipNext = onSkipNext,
        onOpenQueue = onOpenQueue,
        onOpenItem = { playbackState.currentItem?.let(onOpenCurrentItem) },
    )
}

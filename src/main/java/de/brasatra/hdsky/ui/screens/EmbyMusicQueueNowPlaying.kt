package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import de.brasatra.hdsky.model.EmbyMusicUiState

/**
 * Adapts the music screen's state and callbacks to QueueNowPlayingCard's parameter names, for
 * example onToggle to onPlayPause and onSeekBack to onSeekBackward.
 */
private class EmbyMusicQueueNowPlaying(
    private val playbackState: EmbyMusicPlaybackState,
    private val position: Long,
    private val duration: Long,
    private val state: EmbyMusicUiState,
    private val onToggle: () -> Unit,
    private val onPrevious: () -> Unit,
    private val onNext: () -> Unit,
    private val onSeekTo: (Long) -> Unit,
    private val onSeekBack: () -> Unit,
    private val onSeekForward: () -> Unit,
    private val onCycleRepeat: () -> Unit,
    private val onShuffleChanged: (Boolean) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // Repeat and shuffle come from the UI state, while the current item and play state come
        // from the playback state.
        QueueNowPlayingCard(
            item = playbackState.currentItem,
            position = position,
            duration = duration,
            isPlaying = playbackState.isPlaying,
            repeatMode = state.repeatMode,
            shuffleEnabled = state.shuffleEnabled,
            onPlayPause = onToggle,
            onPrevious = onPrevious,
            onNext = onNext,
            onSeek = onSeekTo,
            onSeekBackward = onSeekBack,
            onSeekForward = onSeekForward,
            onCycleRepeat = onCycleRepeat,
            onShuffleChanged = onShuffleChanged
        )
    }
}

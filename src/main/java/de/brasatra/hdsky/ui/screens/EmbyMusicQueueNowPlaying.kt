/*
 * Adapts the music screen's playback and UI state into one call of QueueNowPlayingCard for a lazy
 * list item. The current item and playing flag come from the playback state, and repeat mode and
 * shuffle come from the UI state. Position and duration are passed as separate values, and all
 * control callbacks are forwarded unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import de.brasatra.hdsky.model.EmbyMusicUiState

/**
 * Hands the music screen's state and callbacks to QueueNowPlayingCard.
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
        QueueNowPlayingCard(
            item = playbackState.currentItem,
            positionMs = position,
            durationMs = duration,
            isPlaying = playbackState.isPlaying,
            mode = state.repeatMode,
            shuffleEnabled = state.shuffleEnabled,
            onToggle = onToggle,
            onPrevious = onPrevious,
            onNext = onNext,
            onSeekTo = onSeekTo,
            onSeekBack = onSeekBack,
            onSeekForward = onSeekForward,
            onCycleRepeat = onCycleRepeat,
            onShuffleChanged = onShuffleChanged
        )
    }
}

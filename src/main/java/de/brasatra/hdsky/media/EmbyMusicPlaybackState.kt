/*
 * Holds an immutable snapshot of the music player for display: the current track, the queue and
 * the index within it, timing in milliseconds, repeat, shuffle, speed and any error text. The
 * defaults describe an empty, stopped player.
 */
package de.brasatra.hdsky.media

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicRepeatMode

data class EmbyMusicPlaybackState(
    val currentItem: EmbyMediaItem? = null,
    val queue: List<EmbyMediaItem> = emptyList(),
    val queueIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedPositionMs: Long = 0L,
    val repeatMode: EmbyMusicRepeatMode = EmbyMusicRepeatMode.OFF,
    val shuffleEnabled: Boolean = false,
    val playbackSpeed: Float = 1f,
    val errorMessage: String? = null,
)

package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference

internal class PlaybackRateChangeHandler(
    private val player: ExoPlayer,
    private val onSaveContentPreference: (EmbyContentPlaybackPreference) -> Unit,
    private val contentPreference: EmbyContentPlaybackPreference,
    private val onPlaybackRateChanged: (Float) -> Unit,
    private val menu: MutableState<PlayerMenu?>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // The preference is copied from the snapshot passed in at construction, so only
        // playbackRate changes and every other field keeps that snapshot's value.
        player.setPlaybackSpeed(value)
        onSaveContentPreference(contentPreference.copy(playbackRate = value))
        onPlaybackRateChanged(value)
        menu.value = null
    }
}

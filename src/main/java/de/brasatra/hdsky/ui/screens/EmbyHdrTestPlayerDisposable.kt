/*
 * Tears down the test player when its Compose effect is disposed. It stops and disconnects
 * casting, reports STOP only if playback had started, and clears the session. It then detaches
 * both listeners and finally releases the player.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackSource

internal class EmbyHdrTestPlayerDisposable(
    private val castController: EmbyCastController,
    private val onPlaybackEvent: (EmbyPlaybackEvent) -> Unit,
    private val player: ExoPlayer,
    private val onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    private val listener: EmbyHdrTestPlayerListener,
    private val analytics: EmbyHdrTestPlayerAnalyticsListener,
    private val started: MutableState<Boolean>,
    private val item: EmbyMediaItem,
    private val source: EmbyPlaybackSource,
    private val position: MutableState<Long>,
    private val duration: MutableState<Long>,
    private val playing: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        castController.stopAndDisconnect(false)
        // The STOP event reads player.currentPosition, so it must come before release(). If
        // playback never started, no event is sent.
        if (started.value) {
            onPlaybackEvent(
                player.playbackEvent(
                    item = item,
                    source = source,
                    position = position,
                    duration = duration,
                    playing = playing,
                    eventName = EmbyPlaybackEventName.STOP,
                    positionMs = player.currentPosition
                )
            )
        }
        // Passing null tells the caller that no playback session remains.
        onPlaybackSessionChanged(null)
        // Both listeners are removed from this player before release() is called.
        player.removeListener(listener)
        player.removeAnalyticsListener(analytics)
        player.release()
    }
}

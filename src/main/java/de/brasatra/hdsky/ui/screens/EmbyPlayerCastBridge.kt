/*
 * Connects a local Media3 ExoPlayer to an Emby cast controller. The stop callback pauses local
 * playback. The update callback copies remote progress into the caller's state and reports
 * playback events. The seek callback moves the local player to where the remote session left off.
 * Every event comes from eventFactory and is marked paused whenever the remote side is not
 * playing.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.cast.rememberEmbyCastController
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackSource

@Composable
fun rememberMedia3PlayerCastController(
    context: Context,
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    startPositionMs: Long,
    durationMs: Long,
    autoPlay: Boolean,
    player: ExoPlayer,
    startedReported: Boolean,
    onStartedReported: () -> Unit,
    onPosition: (Long) -> Unit,
    onDuration: (Long) -> Unit,
    onPlaying: (Boolean) -> Unit,
    onEndReached: () -> Unit,
    eventFactory: (EmbyPlaybackEventName, Long, Long) -> EmbyPlaybackEvent,
    onPlaybackEvent: (EmbyPlaybackEvent) -> Unit,
): EmbyCastController {
    val stopLocal = {
        if (player.isPlaying) player.pause()
        onPlaying(false)
    }
    // The lambda is rebuilt whenever any listed callback or startedReported changes, so it never
    // reports with a stale started flag.
    val updateLocal = remember(
        onPosition,
        onDuration,
        onPlaying,
        onEndReached,
        startedReported,
        onStartedReported,
        onPlaybackEvent,
        eventFactory,
    ) {
        { positionMs: Long, totalDurationMs: Long, playing: Boolean ->
            onPosition(positionMs)
            if (totalDurationMs > 0L) onDuration(totalDurationMs)
            onPlaying(playing)
            // A stopped remote position within the last second counts as the end of playback.
            if (totalDurationMs > 0L && positionMs >= totalDurationMs - 1_000L && !playing) {
                // With a 60000 ms duration, a paused position of 59200 ms passes the check (59200
                // >= 59000) and ends playback. An unknown duration of 0 never does.
                onEndReached()
            }
            // The first update reports START and later ones report TIME_UPDATE, because
            // onStartedReported runs on every update.
            val eventName = if (startedReported) EmbyPlaybackEventName.TIME_UPDATE else EmbyPlaybackEventName.START
            onStartedReported()
            onPlaybackEvent(eventFactory(eventName, positionMs, totalDurationMs).copy(isPaused = !playing))
        }
    }
    return rememberEmbyCastController(
        context,
        item,
        source,
        startPositionMs,
        durationMs,
        autoPlay,
        -1,
        -1,
        stopLocal,
        updateLocal,
    ) { positionMs: Long, playing: Boolean ->
        player.seekTo(positionMs.coerceAtLeast(0L))
        if (playing) player.play()
        onPosition(positionMs)
        onPlaying(playing)
        onPlaybackEvent(
            eventFactory(EmbyPlaybackEventName.SEEK, positionMs, durationMs).copy(isPaused = !playing),
        )
    }
}

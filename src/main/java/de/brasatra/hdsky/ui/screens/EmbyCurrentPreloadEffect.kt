/*
 * Polls an ExoPlayer once a second while composed, publishing its buffered position as Compose
 * state. Once playback has stayed stable long enough, it asks EmbyPlaybackCache to preload the
 * window ahead of the playhead. Stability needs a rendered first frame, READY playback that is
 * running, and at least 15 s buffered ahead; losing it cancels any running preload. The polling
 * effect restarts when the player, first-frame flag, cache settings or preload generation change.
 * Native ISO sources skip all of this and report 0.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyPlaybackSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
internal fun rememberEmbyCurrentPreloadPosition(
    context: Context,
    player: ExoPlayer,
    source: EmbyPlaybackSource,
    startPositionMs: Long,
    durationMs: Long,
    firstFrameRendered: Boolean,
    cacheEnabled: Boolean,
    cacheSizeMb: Int,
    preloadGeneration: Int
): Long {
    if (source.isNativeIso()) return 0L
    // Keyed only on the player, so a new player resets the reported position to 0 until the next
    // poll.
    var bufferedPosition by remember(player) { mutableStateOf(0L) }
    val preloadScope = rememberCoroutineScope()
    val currentUrl = media3DiscStreamUrl(source) ?: source.url
    // Remembered per player, so it keeps the session and URL seen on first composition; the same
    // key is used to cancel preloads.
    val preloadJobKey = remember(player) { "current:${source.playSessionId}:$currentUrl" }

    LaunchedEffect(player, firstFrameRendered, cacheEnabled, cacheSizeMb, preloadGeneration) {
        var lastPreloadCheckAt = 0L
        var playbackStableSince = SystemClock.elapsedRealtime()
        var preloadJob: Job? = null
        try {
            while (isActive) {
                val currentPosition = player.currentPosition.coerceAtLeast(0L)
                // Never reported behind the playhead: a current position of 40 000 ms with 30 000
                // ms buffered yields 40 000.
                bufferedPosition = player.bufferedPosition.coerceAtLeast(currentPosition)
                val now = SystemClock.elapsedRealtime()
                val playbackStable = firstFrameRendered &&
                    player.isPlaying &&
                    player.playbackState == Player.STATE_READY &&
                    bufferedPosition - currentPosition >= 15_000L
                // Any unstable poll resets the timer, so preloading starts only after 15
                // continuous stable seconds.
                if (!playbackStable) {
                    playbackStableSince = now
                    preloadJob?.cancel()
                    preloadJob = null
                    EmbyPlaybackCache.cancelPreloads(preloadJobKey)
                } else if (cacheEnabled &&
                    now - playbackStableSince >= 15_000L &&
                    now - lastPreloadCheckAt >= 10_000L &&
                    preloadJob?.isActive != true
                ) {
                    // Prefers the source bitrate when positive, then the video stream bitrate,
                    // else 0.
                    val bitrate = source.sourceBitrate.takeIf { it > 0 } ?: source.videoStream?.bitrate ?: 0
                    preloadJob = EmbyPlaybackCache.preloadCurrentPlaybackWindow(
                        context = context,
                        sourceUrl = currentUrl,
                        sourceBitrate = bitrate,
                        startPositionMs = currentPosition,
                        durationMs = player.duration.takeIf { it > 0L } ?: durationMs,
                        streamBytes = source.discIndex?.streamBytes
                            ?: EmbyPlaybackCache.knownContentLength(currentUrl),
                        configuredSizeMb = cacheSizeMb,
                        key = "$preloadJobKey:$preloadGeneration",
                        scope = preloadScope
                    ) { }
                    // Limits requests to one per 10 s, on top of requiring that no earlier job is
                    // still active.
                    lastPreloadCheckAt = now
                }
                delay(1_000L)
            }
        } finally {
            // Runs on cancellation too, so leaving composition or restarting the effect stops
            // pending preloads.
            preloadJob?.cancel()
            EmbyPlaybackCache.cancelPreloads(preloadJobKey)
        }
    }
    return bufferedPosition
}

/*
 * Pauses a Media3 player and saves a checkpoint when the screen goes to the background, then
 * checks it again when the screen returns. A lifecycle observer records the position and play
 * intent on stop. On the next start, a coroutine resumes the player, or reloads it if it failed or
 * went idle. Four seconds later it asks shouldReloadForegroundSession whether the session is stuck
 * and reloads it if so. Variables local to the effect carry this state from the stop event to the
 * start event.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pauses playback in the background and, on return, resumes or reloads a stalled or blank Media3 session. */
@Composable
fun Media3ForegroundRecovery(
    player: ExoPlayer,
    activity: Activity?,
    pictureInPicture: Boolean,
    frameVisible: Boolean,
    checkpoint: (Long) -> Unit,
    reload: (Long, Boolean) -> Unit
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // The updated-state wrappers let the long-lived observer read the latest arguments without
    // registering itself again when those arguments change.
    val inPip by rememberUpdatedState(pictureInPicture)
    val visible by rememberUpdatedState(frameVisible)
    val saveCheckpoint by rememberUpdatedState(checkpoint)
    val reloadPlayback by rememberUpdatedState(reload)
    DisposableEffect(player, lifecycle) {
        // This state belongs to one effect, so a new player or lifecycle starts with a clean
        // record.
        var inBackground = false
        var stopped = 0L
        var wasPlaying = false
        var job: Job? = null
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only a start that follows a recorded background stop runs recovery, so the first
                // start does nothing.
                Lifecycle.Event.ON_START -> if (inBackground) {
                    inBackground = false
                    // Cancelling an earlier check first means only one recovery coroutine runs at
                    // a time.
                    job?.cancel()
                    job = scope.launch {
                        delay(300)
                        if (player.playbackState == Player.STATE_ENDED) return@launch
                        // A failed or idle player cannot be resumed; reload from the saved position.
                        if (player.playerError != null ||
                            player.playbackState == Player.STATE_IDLE
                        ) {
                            reloadPlayback(stopped, wasPlaying); return@launch
                        }
                        if (wasPlaying) player.play() else player.pause()
                        // This position is the baseline for the progress test: from 10,000 ms, the
                        // player must pass 10,100 ms within four seconds to count as advanced.
                        val movedFrom = player.currentPosition
                        delay(4_000)
                        // The check is skipped if the screen is no longer started or is in
                        // picture-in-picture. A reload starts from the later of the current and
                        // saved positions.
                        if (lifecycle.currentState.isAtLeast(
                                Lifecycle.State.STARTED
                            ) && !inPip &&
                            shouldReloadForegroundSession(
                                ended = player.playbackState == Player.STATE_ENDED,
                                wantsPlay = wasPlaying && player.playWhenReady,
                                healthy = player.playerError == null &&
                                    player.playbackState != Player.STATE_IDLE,
                                frameVisible = visible,
                                advanced = player.currentPosition > movedFrom + 100
                            )
                        ) reloadPlayback(
                            maxOf(player.currentPosition, stopped),
                            player.playWhenReady
                        )
                    }
                }

                Lifecycle.Event.ON_STOP -> {
                    job?.cancel()
                    // This guard ignores repeated stops and leaves playback running in
                    // picture-in-picture.
                    if (!inBackground && !inPip && activity?.isInPictureInPictureMode != true) {
                        inBackground = true
                        // A negative position is clamped to 0 before it is saved.
                        stopped = player.currentPosition.coerceAtLeast(0)
                        wasPlaying = player.playWhenReady
                        saveCheckpoint(stopped)
                        player.pause()
                    }
                }

                Lifecycle.Event.ON_DESTROY -> job?.cancel()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Disposing cancels any pending check and detaches the observer, so it cannot act on a
        // player that is gone.
        onDispose { job?.cancel(); lifecycle.removeObserver(observer) }
    }
}

/**
 * Reload unless playback has ended, when the player is unhealthy, or when it
 * should be playing but shows no frame or has not advanced.
 */
fun shouldReloadForegroundSession(
    ended: Boolean,
    wantsPlay: Boolean,
    healthy: Boolean,
    frameVisible: Boolean,
    advanced: Boolean
): Boolean = !ended && (!healthy || wantsPlay && (!frameVisible || !advanced))

/*
 * Turns player screen state into side effects: back presses, picture-in-picture changes, session
 * publishing and external playback commands. Each block runs on first composition and again only
 * when its key changes, and it acts only through the caller's callbacks. A command arrives as an
 * event plus a nonce and is acknowledged once it has been dispatched.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import de.brasatra.hdsky.PlaybackCommand
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.model.EmbyMediaItem

@Composable
internal fun EmbyPlayerSessionEffects(
    activity: Activity?,
    inPictureInPictureMode: Boolean,
    playbackCommandNonce: Int,
    event: PlaybackCommandEvent?,
    onConsumePlaybackCommand: () -> Unit,
    item: EmbyMediaItem,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    currentSpeed: Float,
    nextItem: EmbyMediaItem?,
    previousItem: EmbyMediaItem?,
    controlsLocked: Boolean,
    onSetControlsVisible: (Boolean) -> Unit,
    onClearOverlays: () -> Unit,
    onTogglePlayback: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onPlayNext: () -> Unit,
    onPlayPrevious: () -> Unit,
    onUnlockControls: () -> Unit,
    onBack: () -> Unit,
    onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    onPlaybackSessionChanged: (PlaybackSessionState) -> Unit
) {
    // In picture-in-picture the handler is disabled, so back goes to the system; any action other
    // than unlock or close swallows the press with no effect.
    BackHandler(enabled = !inPictureInPictureMode) {
        when (playerBackAction(controlsLocked)) {
            PlayerBackAction.UNLOCK_CONTROLS -> onUnlockControls()
            PlayerBackAction.CLOSE_PLAYER -> onBack()
            else -> Unit
        }
    }

    // This also runs on first composition, so controls start visible outside picture-in-picture.
    LaunchedEffect(inPictureInPictureMode) {
        if (inPictureInPictureMode) {
            onSetControlsVisible(false)
            onClearOverlays()
        } else {
            onSetControlsVisible(true)
        }
    }

    // Session state is only republished when the playing state changes.
    LaunchedEffect(isPlaying) {
        // Position, duration, speed and the neighbour flags are the values captured when isPlaying
        // last changed, not live ones.
        onPictureInPicturePlayingChanged(isPlaying)
        onPlaybackSessionChanged(
            PlaybackSessionState(
                item,
                positionMs,
                durationMs,
                isPlaying,
                currentSpeed,
                nextItem != null,
                previousItem != null
            )
        )
    }

    // Keying on the nonce as well as the event lets an equal event fire again whenever the nonce
    // changes.
    LaunchedEffect(playbackCommandNonce, event) {
        val command = event ?: return@LaunchedEffect
        when (command.command) {
            PlaybackCommand.TOGGLE_PLAYBACK -> onTogglePlayback()
            PlaybackCommand.SEEK_BACK -> onSeekTo(positionMs - SEEK_STEP_MS)
            PlaybackCommand.SEEK_FORWARD -> onSeekTo(positionMs + SEEK_STEP_MS)
            PlaybackCommand.SEEK_TO -> onSeekTo(command.positionMs)
            PlaybackCommand.NEXT -> onPlayNext()
            PlaybackCommand.PREVIOUS -> onPlayPrevious()
            else -> Unit
        }
        // This runs after every non-null event, including unhandled commands; a null event returns
        // early and consumes nothing.
        onConsumePlaybackCommand()
    }
}

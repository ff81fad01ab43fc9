/*
 * Hosts the TV client's Compose UI in a landscape activity and routes remote-control keys into
 * playback. Hardware media keys become PlaybackCommand values sent through PlaybackCommandBus. The
 * activity collects that bus itself and hands each event to PortalApp as pendingPlaybackCommand
 * plus an incremented nonce, which PortalApp clears through onConsumePlaybackCommand. PortalApp
 * reports playback session changes back, and these are mirrored into the media session controller.
 * Lifecycle callbacks tell the Emby view model when the app enters the foreground or the
 * background.
 */
package de.brasatra.hdsky

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import de.brasatra.hdsky.media.ClientCrashLog
import de.brasatra.hdsky.media.ClientDiagnosticsUpload
import de.brasatra.hdsky.ui.DownloaderViewModel
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.HDSkyTvTheme
import de.brasatra.hdsky.ui.PortalApp
import de.brasatra.hdsky.ui.PortalViewModel
import kotlinx.coroutines.launch

class TvMainActivity : ComponentActivity() {
    private val portalViewModel: PortalViewModel by viewModels()
    private val embyViewModel: EmbyViewModel by viewModels()
    private val downloaderViewModel: DownloaderViewModel by viewModels()
    private lateinit var mediaSessionController: PlaybackMediaSessionController
    private var pendingPlaybackCommand by mutableStateOf<PlaybackCommandEvent?>(null)
    /**
     * Incremented for each collected event, so the UI sees a change even when a new event equals
     * the previous one.
     */
    private var playbackCommandNonce by mutableIntStateOf(0)
    /**
     * The Menu key carries no data, so only this counter changes on each accepted press.
     */
    private var menuRequestNonce by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, so it is already in place while the framework restores
        // saved state.
        ClientCrashLog.install(applicationContext)
        super.onCreate(savedInstanceState)
        ClientDiagnosticsUpload.start(applicationContext)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        mediaSessionController = PlaybackMediaSessionController(this)
        // Runs in lifecycleScope, so collection ends with the activity. It also receives the
        // commands this activity dispatches from dispatchKeyEvent.
        lifecycleScope.launch {
            PlaybackCommandBus.commands.collect { event ->
                pendingPlaybackCommand = event
                playbackCommandNonce++
            }
        }

        // Picture-in-picture and notification-permission callbacks are no-ops here, and
        // inPictureInPictureMode is fixed to false.
        setContent {
            HDSkyTvTheme {
                PortalApp(
                    viewModel = portalViewModel,
                    embyViewModel = embyViewModel,
                    downloaderViewModel = downloaderViewModel,
                    onOpenTelegram = ::openTelegram,
                    onRequestNotificationPermission = {},
                    inPictureInPictureMode = false,
                    playbackCommandNonce = playbackCommandNonce,
                    menuRequestNonce = menuRequestNonce,
                    pendingPlaybackCommand = pendingPlaybackCommand,
                    onConsumePlaybackCommand = { pendingPlaybackCommand = null },
                    onEnterPictureInPicture = {},
                    onPictureInPicturePlayingChanged = { _: Boolean -> },
                    onPlaybackSessionChanged = ::updatePlaybackSession
                )
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val embyState = embyViewModel.state.value
        // Playback counts as active once an item is selected and a source is either ready or still
        // loading, so media keys pressed during loading are already captured.
        val hasActivePlayback = embyState.selectedItem != null &&
            (embyState.playbackSource != null || embyState.loadingPlayback)
        // Only the first press of Menu, with no repeats, is consumed, and only when signed in and
        // not playing. During playback Menu falls through to super.
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            event.repeatCount == 0 &&
            event.keyCode == KeyEvent.KEYCODE_MENU &&
            !hasActivePlayback &&
            (portalViewModel.state.value.authenticated)
        ) {
            menuRequestNonce++
            return true
        }
        // Repeated presses, and keys not mapped below, fall through to default handling even
        // during playback.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && hasActivePlayback) {
            val command = when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> PlaybackCommand.TOGGLE_PLAYBACK
                KeyEvent.KEYCODE_MEDIA_NEXT -> PlaybackCommand.NEXT
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> PlaybackCommand.PREVIOUS
                KeyEvent.KEYCODE_MEDIA_REWIND -> PlaybackCommand.SEEK_BACK
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> PlaybackCommand.SEEK_FORWARD
                else -> null
            }
            if (command != null) {
                PlaybackCommandBus.dispatch(command)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        embyViewModel.onAppForegrounded()
    }

    override fun onStop() {
        // Background state is reported before super.onStop runs.
        embyViewModel.onAppBackgrounded()
        super.onStop()
    }

    override fun onDestroy() {
        // This check covers an activity destroyed before onCreate assigned the controller.
        if (::mediaSessionController.isInitialized) {
            mediaSessionController.release()
        }
        super.onDestroy()
    }

    private fun openTelegram(link: String) {
        // Failures such as a link that no app can open are swallowed, so the tap simply does
        // nothing.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
    }

    private fun updatePlaybackSession(state: PlaybackSessionState?) {
        // A null state means there is no playback session, so the controller is cleared instead of
        // updated.
        if (state == null) {
            mediaSessionController.clear()
        } else {
            mediaSessionController.update(state)
        }
    }
}

/*
 * Hosts the Compose portal UI and connects it to Android system features: picture-in-picture
 * playback, a floating overlay service, notification permission and notification deep links.
 * PortalApp receives the three view models and a set of callbacks, and those callbacks drive most
 * of the activity's methods. Playback commands from PlaybackCommandBus are stored in Compose state
 * and passed to the UI, which clears them after use. The private boolean flags track the overlay
 * permission round trip and pending picture-in-picture requests across onResume, onStop and
 * onPictureInPictureModeChanged.
 */
package de.brasatra.hdsky

import de.brasatra.hdsky.media.ClientCrashLog
import de.brasatra.hdsky.media.ClientDiagnosticsUpload
import android.Manifest
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Rational

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import de.brasatra.hdsky.data.TvInteractionBudget
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.DownloaderViewModel
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.HDSkyTheme
import de.brasatra.hdsky.ui.PortalApp
import de.brasatra.hdsky.ui.PortalViewModel

import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: PortalViewModel by viewModels()
    private val embyViewModel: EmbyViewModel by viewModels()
    private val downloaderViewModel: DownloaderViewModel by viewModels()
    /**
     * Compose state read inside setContent, so changing it recomposes PortalApp with the new
     * picture-in-picture flag.
     */
    private var pictureInPictureMode by mutableStateOf(false)
        private set
    /**
     * Starts true; it decides whether the picture-in-picture action shows the pause or the play
     * icon the next time the params are built.
     */
    private var pictureInPicturePlaying by mutableStateOf(true)
    /**
     * Set when the overlay permission settings screen is opened, and checked on the next onResume.
     */
    private var overlayPermissionPending = false
    private var appWasBackgrounded = false
    /**
     * Marks an overlay started together with moving the task to the back; together with
     * appWasBackgrounded it makes the overlay stop once the user comes back to the app.
     */
    private var overlayRunningFromMinimize = false
    private var minimizeAfterOverlayPermission = false
    /**
     * Stops onUserLeaveHint from asking for picture-in-picture again while an earlier request is
     * still waiting for the mode-change callback.
     */
    private var pictureInPictureRequestPending = false
    private lateinit var mediaSessionController: PlaybackMediaSessionController
    /**
     * Goes up by one for every collected command, so the same command emitted twice still changes
     * state and reaches the UI again.
     */
    private var playbackCommandNonce by mutableStateOf(0)
    private var pendingPlaybackCommand by mutableStateOf<PlaybackCommandEvent?>(null)

    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) GameTurnService.start(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the crash log is installed before any other step in this
        // method.
        ClientCrashLog.install(applicationContext)
        super.onCreate(savedInstanceState)
        ClientDiagnosticsUpload.start(applicationContext)
        // A recreated activity starts from the system's current mode instead of the default false.
        pictureInPictureMode = isInPictureInPictureMode
        mediaSessionController = PlaybackMediaSessionController(this)
        lifecycleScope.launch {
            PlaybackCommandBus.commands.collect { command ->
                pendingPlaybackCommand = command
                playbackCommandNonce++
            }
        }
        setContent {
            HDSkyTheme {
                PortalApp(
                    viewModel = viewModel,
                    embyViewModel = embyViewModel,
                    downloaderViewModel = downloaderViewModel,
                    onOpenTelegram = ::openTelegram,
                    onRequestNotificationPermission = ::requestNotificationPermission,
                    inPictureInPictureMode = pictureInPictureMode,
                    playbackCommandNonce = playbackCommandNonce,
                    pendingPlaybackCommand = pendingPlaybackCommand,
                    onConsumePlaybackCommand = { pendingPlaybackCommand = null },
                    onEnterPictureInPicture = ::enterPlayerPictureInPicture,
                    onPictureInPicturePlayingChanged = ::updatePictureInPicturePlayingState,
                    onPlaybackSessionChanged = ::updatePlaybackSession,
                    onEnableSystemMiniApp = ::openSystemOverlayAndMinimize,
                )
            }
        }
        handleNotificationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        embyViewModel.onAppForegrounded()
        if (viewModel.state.value.authenticated && notificationsPermissionGranted()) {
            GameTurnService.start(this)
        }
        // Handles the return from the overlay settings screen. A missing permission leaves the
        // pending flag set, so the check runs again on a later resume.
        if (overlayPermissionPending && Settings.canDrawOverlays(this)) {
            overlayPermissionPending = false
            if (minimizeAfterOverlayPermission) {
                minimizeAfterOverlayPermission = false
                overlayRunningFromMinimize = true
                MiniAppOverlayService.start(this)
                // The early return skips the stop check below, so the overlay that was just
                // started is not stopped during this same resume.
                moveTaskToBack(true)
                return
            } else {
                MiniAppOverlayService.start(this)
            }
        }
        // Example: minimizing sets overlayRunningFromMinimize, moveTaskToBack triggers onStop,
        // which sets appWasBackgrounded, and the next onResume then stops the overlay.
        if (overlayRunningFromMinimize && appWasBackgrounded) {
            overlayRunningFromMinimize = false
            appWasBackgrounded = false
            MiniAppOverlayService.stop(this)
        }
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        if (
            event.action == android.view.KeyEvent.ACTION_DOWN &&
            (event.keyCode in android.view.KeyEvent.KEYCODE_DPAD_UP..android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                event.keyCode == android.view.KeyEvent.KEYCODE_ENTER)
        ) {
            TvInteractionBudget.noteFocus()
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStop() {
        embyViewModel.onAppBackgrounded()
        super.onStop()
        if (overlayRunningFromMinimize) {
            appWasBackgrounded = true
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this notification and not the
        // one that launched the activity.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Checks run in a fixed order: music, then game, then chat. The first match returns.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_OPEN_MUSIC, false) == true) {
            viewModel.selectTab(AppTab.WATCH)
            return
        }
        if (intent?.getBooleanExtra(EXTRA_OPEN_GAME, false) == true) {
            val gameKind = intent.getStringExtra(EXTRA_GAME_KIND)
                ?.let { raw -> GameKind.values().firstOrNull { it.name == raw } }
            val roundId = intent.getLongExtra(EXTRA_GAME_ROUND_ID, 0L)
            // A missing round extra reads as 0 and is rejected. An invalid game target then falls
            // through to the chat check.
            if (gameKind != null && roundId > 0L) {
                viewModel.selectGame(gameKind)
                viewModel.selectRound(gameKind, roundId, fromNotification = true)
                return
            }
        }
        if (intent?.getBooleanExtra(EXTRA_OPEN_CHAT, false) == true) {
            viewModel.openChatFromNotification()
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        val wasInPictureInPictureMode = pictureInPictureMode
        pictureInPictureMode = isInPictureInPictureMode
        // Cleared on every mode change, so onUserLeaveHint can request picture-in-picture again
        // later.
        pictureInPictureRequestPending = false
        if (
            shouldClosePlaybackOnPictureInPictureExit(
                wasInPictureInPictureMode = wasInPictureInPictureMode,
                isInPictureInPictureMode = isInPictureInPictureMode
            )
        ) {
            // Clears the playing state, any queued command and the media session before the player
            // is closed, so nothing stale stays behind when the window goes away.
            pictureInPicturePlaying = false
            pendingPlaybackCommand = null
            updatePlaybackSession(null)
            embyViewModel.closePlayer()
        }
    }

    override fun onDestroy() {
        // Skips release when onCreate never got as far as creating the controller.
        if (::mediaSessionController.isInitialized) {
            mediaSessionController.release()
        }
        super.onDestroy()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enters picture-in-picture automatically only when something is actually playing (a
        // selected item and a playback source) and no request is already pending.
        if (
            !isInPictureInPictureMode &&
            !pictureInPictureRequestPending &&
            embyViewModel.state.value.selectedItem != null &&
            embyViewModel.state.value.playbackSource != null
        ) {
            enterPlayerPictureInPicture()
        }
    }

    private fun openTelegram(link: String) {
        // Swallows failures such as an unparsable link or no app able to handle it, so a bad link
        // does nothing instead of crashing.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            startActivity(intent)
        }
    }

    private fun enableSystemMiniApp() {
        if (Settings.canDrawOverlays(this)) {
            MiniAppOverlayService.start(this)
            return
        }
        minimizeAfterOverlayPermission = false
        overlayPermissionPending = true
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }

    private fun openSystemOverlayAndMinimize() {
        if (Settings.canDrawOverlays(this)) {
            overlayRunningFromMinimize = true
            MiniAppOverlayService.start(this)
            moveTaskToBack(true)
            return
        }
        // The flag tells onResume to minimize the app after permission is granted, as well as
        // starting the overlay.
        minimizeAfterOverlayPermission = true
        overlayPermissionPending = true
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }

    private fun requestNotificationPermission() {
        // Only API 33 and later need the runtime POST_NOTIFICATIONS permission. When it is
        // missing, the launcher callback starts the service once the user grants it.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else if (notificationsPermissionGranted()) {
            GameTurnService.start(this)
        }
    }

    private fun notificationsPermissionGranted(): Boolean {
        // Below API 33, notification permission counts as granted without any check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun enterPlayerPictureInPicture() {
        if (isInPictureInPictureMode) return
        val params = pictureInPictureParams()
        // The flag is set before the call because the mode-change callback may arrive later. It is
        // reset right away if entering fails or throws, so a later attempt is not blocked.
        pictureInPictureRequestPending = true
        val entered = runCatching {
            enterPictureInPictureMode(params)
        }.getOrDefault(false)
        if (!entered) {
            pictureInPictureRequestPending = false
        }
    }

    private fun updatePictureInPicturePlayingState(isPlaying: Boolean) {
        pictureInPicturePlaying = isPlaying
        // Outside picture-in-picture only the value is stored. Inside it, the params are rebuilt
        // so the on-screen action switches between pause and play.
        if (isInPictureInPictureMode) {
            runCatching { setPictureInPictureParams(pictureInPictureParams()) }
        }
    }

    private fun updatePlaybackSession(state: PlaybackSessionState?) {
        if (state == null) {
            // Null means playback ended, so the media session is cleared instead of updated.
            mediaSessionController.clear()
        } else {
            mediaSessionController.update(state)
        }
    }

    private fun pictureInPictureParams(): PictureInPictureParams {
        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(listOf(pictureInPictureToggleAction()))
            .build()
    }

    private fun pictureInPictureToggleAction(): RemoteAction {
        val playing = pictureInPicturePlaying
        val toggleIntent = Intent(this, PictureInPictureActionReceiver::class.java).apply {
            this.action = ACTION_PIP_TOGGLE_PLAYBACK
        }
        // The fixed request code together with FLAG_UPDATE_CURRENT makes every rebuild reuse one
        // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            PICTURE_IN_PICTURE_REQUEST_CODE,
            toggleIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The icon, title and description all follow the playing flag read above, so the action
        // always shows the opposite of the current state.
        return RemoteAction(
            Icon.createWithResource(
                this,
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
            ),
            if (playing) "暂停" else "播放",
            if (playing) "暂停播放" else "继续播放",
            pendingIntent
        )
    }

    private companion object {
        const val PICTURE_IN_PICTURE_REQUEST_CODE = 4101
    }
}

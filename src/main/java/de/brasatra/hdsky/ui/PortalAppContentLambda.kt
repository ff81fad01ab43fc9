/*
 * Holds the values and callbacks that the portal root needs, all captured at construction, and
 * renders exactly one screen when invoked as a composable. The State holders are read inside
 * invoke, so a change to any of their values recomposes the chosen screen. Plain fields such as
 * playerVisible, inPictureInPictureMode and the two nonces are fixed for each instance, so a new
 * instance is needed before they can change.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.AuthScreen
import de.brasatra.hdsky.ui.screens.EmbyPlaybackHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the portal: shows the loading screen, the login screen, the playback host
 * or the main shell, depending on the current state.
 */
internal class PortalAppContentLambda(
  private val viewModel: PortalViewModel,
  private val playerVisible: Boolean,
  private val embyViewModel: EmbyViewModel,
  private val inPictureInPictureMode: Boolean,
  private val playbackCommandNonce: Int,
  private val pendingPlaybackCommand: PlaybackCommandEvent?,
  private val onConsumePlaybackCommand: () -> Unit,
  private val onEnterPictureInPicture: () -> Unit,
  private val onPictureInPicturePlayingChanged: (Boolean) -> Unit,
  private val onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
  private val downloaderViewModel: DownloaderViewModel,
  private val menuRequestNonce: Int,
  private val gameFocused: MutableState<Boolean>,
  private val onRequestNotificationPermission: () -> Unit,
  private val rootMenuVisible: MutableState<Boolean>,
  private val state: State<PortalUiState>,
  private val embyState: State<EmbyUiState>,
  private val downloaderState: State<DownloaderUiState>,
  private val gameChatState: State<GameChatUiState>,
  private val chatOpen: State<Boolean>,
  private val chatCollapsed: State<Boolean>,
  private val gameLobbyState: State<GameLobbyUiState>,
  private val gameLeaderboardState: State<GameLeaderboardUiState>,
  private val embyMusicLibraryEnabled: MutableState<Boolean>,
  private val avatarPath: MutableState<String?>,
  private val context: Context,
  private val scope: CoroutineScope,
  private val snackbarHostState: SnackbarHostState,
  private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
) {
  // The invoke operator lets an instance be called like a composable function, for example
  // content(), from the composition that hosts it.
  @Composable
  operator fun invoke() {
    // Branches are checked top to bottom, so loading wins over everything else. With loading true
    // and authenticated false, only LoadingScreen shows, and the player can appear only once
    // loading has finished and the user is authenticated.
    when {
            state.value.loading -> LoadingScreen()
            // The login screen's callbacks are bound method references on viewModel, so edits to
            // the username, password and captcha, the QR actions and the submit go straight to
            // PortalViewModel.
            !state.value.authenticated -> AuthScreen(uiState = state.value, onUsernameChange = viewModel::updateUsername, onPasswordChange = viewModel::updatePassword, onApproveQr = viewModel::approveQr, onCheckQr = viewModel::checkQr, onResetQr = viewModel::resetQr, onSubmit = viewModel::login, onCaptchaChange = viewModel::updateCaptcha)
            // While playerVisible is true, the Emby player replaces the main shell; it forwards
            // the command nonce and the pending command and reports back through the given
            // callbacks. In the else branch, MainShell gets snapshot values of each state, and its
            // setters write the MutableState fields directly. The focus and root-menu lambdas are
            // remembered per holder, so they stay the same object across recompositions. The
            // music-library toggle also saves the choice through saveEmbyMusicLibraryEnabled, and
            // onShowMessage launches showSnackbar in scope because showSnackbar suspends.
            playerVisible -> EmbyPlaybackHost(uiState = embyState.value, embyViewModel = embyViewModel, inPictureInPictureMode = inPictureInPictureMode, playbackCommandNonce = playbackCommandNonce, pendingPlaybackCommand = pendingPlaybackCommand, onConsumePlaybackCommand = onConsumePlaybackCommand, onEnterPictureInPicture = onEnterPictureInPicture, onPictureInPicturePlayingChanged = onPictureInPicturePlayingChanged, onPlaybackSessionChanged = onPlaybackSessionChanged, onPlaybackAction = viewModel::onPlaybackAction)
            else -> MainShell(uiState = state.value, viewModel = viewModel, embyUiState = embyState.value, embyViewModel = embyViewModel, downloaderUiState = downloaderState.value, downloaderViewModel = downloaderViewModel, gameChatUiState = gameChatState.value, chatOpen = chatOpen.value, chatCollapsed = chatCollapsed.value, gameLobbyUiState = gameLobbyState.value, gameLeaderboardUiState = gameLeaderboardState.value, gameFocused = gameFocused.value, menuRequestNonce = menuRequestNonce, onGameFocusedChange = remember(gameFocused) { { focused: Boolean -> gameFocused.value = focused } }, embyMusicLibraryEnabled = embyMusicLibraryEnabled.value, onEmbyMusicLibraryChanged = { enabled: Boolean -> embyMusicLibraryEnabled.value = enabled; saveEmbyMusicLibraryEnabled(context, enabled) }, onRequestNotificationPermission = onRequestNotificationPermission, onShowMessage = { message: String -> scope.launch { snackbarHostState.showSnackbar(message) } }, avatarPath = avatarPath.value, onPickAvatar = { avatarPicker.launch("image/*") }, onRootMenuVisibleChange = remember(rootMenuVisible) { { visible: Boolean -> rootMenuVisible.value = visible } })
        }
  }
}

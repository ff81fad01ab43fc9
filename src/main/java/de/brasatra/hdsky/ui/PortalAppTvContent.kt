/*
 * Gathers what the TV app root needs: the portal, media and downloader view models, observed UI
 * states, writable flags, the Android context, a coroutine scope, the snackbar host and the avatar
 * picker. When invoked as a composable, it shows one of four things: a restore spinner, the
 * sign-in screen, the media player or the main shell. The sign-in callbacks are objects built
 * around the portal view model. The shell's callbacks write back into the MutableState fields for
 * game focus, root menu and the music library toggle, so the owner of those states sees the
 * changes. LoadingScreen is the spinner used for the loading branch.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.EmbyPlaybackHost
import de.brasatra.hdsky.ui.screens.AuthScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The branch order is the rule: loading wins over everything, and the player or the shell appear
 * only once authenticated is true. The states are read through value while composing, so a change
 * of any of them recomposes this content.
 */
internal class PortalAppTvContent(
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
    private val gameFocusedState: MutableState<Boolean>,
    private val onRequestNotificationPermission: () -> Unit,
    private val rootMenuVisibleState: MutableState<Boolean>,
    private val portalUiState: State<PortalUiState>,
    private val embyUiState: State<EmbyUiState>,
    private val downloaderUiState: State<DownloaderUiState>,
    private val gameChatUiState: State<GameChatUiState>,
    private val chatOpenState: State<Boolean>,
    private val chatCollapsedState: State<Boolean>,
    private val gameLobbyUiState: State<GameLobbyUiState>,
    private val gameLeaderboardUiState: State<GameLeaderboardUiState>,
    private val embyMusicLibraryEnabledState: MutableState<Boolean>,
    private val avatarPathState: MutableState<String?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
) {
    // The invoke operator lets an instance be called like a composable function, e.g.
    // PortalAppTvContent(...)(). Only the states read inside it through value are observed by
    // Compose.
    @Composable
    operator fun invoke() {
        // Read once, so the when and MainShell see one snapshot of the portal state within a
        // composition.
        val state = portalUiState.value
        // Example: loading and authenticated both true still shows LoadingScreen. Authenticated
        // with playerVisible false gives MainShell. playerVisible is a plain constructor value,
        // not a State, so changing it needs a new instance from the caller.
        when {
            // Checked first, so no other branch is composed while a restore is in progress.
            state.loading -> LoadingScreen()
            // This screen stays until the state reports authenticated.
            !state.authenticated -> AuthScreen(
                state = state,
                onUidChange = PortalUidSetter(viewModel),
                onCodeChange = PortalCodeSetter(viewModel),
                onSubmitUid = SubmitUidAction(viewModel),
                onSubmitCode = SubmitCodeAction(viewModel),
                onChangeUid = ChangeUidAction(viewModel),
                tvLoginRequest = TvLoginRequestFunction(viewModel),
                onTvLogin = AcceptTvLoginAction(viewModel),
                onTelegramLogin = viewModel::startTelegramLogin,
            )
            // Playback takes over the whole content, so the shell is not composed meanwhile.
            playerVisible -> EmbyPlaybackHost(
                state = embyUiState.value,
                viewModel = embyViewModel,
                inPictureInPictureMode = inPictureInPictureMode,
                playbackCommandNonce = playbackCommandNonce,
                pendingPlaybackCommand = pendingPlaybackCommand,
                onConsumePlaybackCommand = onConsumePlaybackCommand,
                onEnterPictureInPicture = onEnterPictureInPicture,
                onPictureInPicturePlayingChanged = onPictureInPicturePlayingChanged,
                onPlaybackSessionChanged = onPlaybackSessionChanged,
                onSilverDropClaimed = viewModel::refreshWallet,
            )
            // The focus and root-menu callbacks are remembered per state, so the shell gets the
            // same lambda across recompositions. A music-library toggle updates the state before
            // saving it. Each message launches its own coroutine because showSnackbar suspends.
            else -> MainShell(
                state = state,
                viewModel = viewModel,
                embyState = embyUiState.value,
                embyViewModel = embyViewModel,
                downloaderState = downloaderUiState.value,
                downloaderViewModel = downloaderViewModel,
                gameChatState = gameChatUiState.value,
                chatOpen = chatOpenState.value,
                chatCollapsed = chatCollapsedState.value,
                gameLobbyState = gameLobbyUiState.value,
                gameLeaderboardState = gameLeaderboardUiState.value,
                gameFocused = gameFocusedState.value,
                menuRequestNonce = menuRequestNonce,
                onGameFocusedChange = remember(gameFocusedState) { { focused: Boolean -> gameFocusedState.value = focused } },
                embyMusicLibraryEnabled = embyMusicLibraryEnabledState.value,
                onEmbyMusicLibraryEnabledChange = { enabled ->
                    embyMusicLibraryEnabledState.value = enabled
                    saveEmbyMusicLibraryEnabled(context, enabled)
                },
                onRequestNotificationPermission = onRequestNotificationPermission,
                onMusicMessage = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
                avatarPath = avatarPathState.value,
                onAvatarClick = { avatarPicker.launch("image/*") },
                onNavigationVisibilityChange = remember(rootMenuVisibleState) { { visible: Boolean -> rootMenuVisibleState.value = visible } },
            )
        }
    }
}

/** Shown while the saved session is being restored. */
@Composable
internal fun LoadingScreen() {
    // spacedBy with CenterVertically both keeps the spinner and the text 16dp apart and centres
    // the pair vertically on the full screen.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No progress value is passed, so the indicator spins without a fixed amount.
        CircularProgressIndicator(color = HDSkyCyan)
        Text("正在恢复登录状态…", color = HDSkyMuted)
    }
}

package de.brasatra.hdsky.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.EmbyPlaybackHost
import de.brasatra.hdsky.ui.screens.AuthScreen
import de.brasatra.hdsky.ui.tv.TvSavedPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Root content: gradient background behind the saved page, with the snackbar host and the random
 * drop notice on top.
 */
@Composable
internal fun PortalAppContent(
    onEnableSystemMiniApp: (() -> Unit)?,
    playerVisible: Boolean,
    inPictureInPictureMode: Boolean,
    snackbarHostState: SnackbarHostState,
    viewModel: PortalViewModel,
    embyViewModel: EmbyViewModel,
    playbackCommandNonce: Int,
    pendingPlaybackCommand: PlaybackCommandEvent?,
    onConsumePlaybackCommand: () -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    downloaderViewModel: DownloaderViewModel,
    menuRequestNonce: Int,
    gameFocused: Boolean,
    onGameFocusedChange: (Boolean) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    rootMenuVisible: Boolean,
    onRootMenuVisibleChange: (Boolean) -> Unit,
    state: PortalUiState,
    embyState: EmbyUiState,
    downloaderState: DownloaderUiState,
    gameChatState: GameChatUiState,
    chatOpen: Boolean,
    chatCollapsed: Boolean,
    gameLobbyState: GameLobbyUiState,
    gameLeaderboardState: GameLeaderboardUiState,
    embyMusicLibraryEnabled: Boolean,
    onEmbyMusicLibraryEnabledChange: (Boolean) -> Unit,
    avatarPath: String?,
    context: Context,
    scope: CoroutineScope,
    avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(HDSkyBackground, HDSkySurfaceDeep))),
        contentAlignment = Alignment.TopStart,
    ) {
        // Showing or hiding the player changes the route, so each keeps its own saved page.
        TvSavedPage(route = if (playerVisible) "player" else "main") {
            PortalAppTvContent(
                playerVisible = playerVisible,
                inPictureInPictureMode = inPictureInPictureMode,
                snackbarHostState = snackbarHostState,
                viewModel = viewModel,
                embyViewModel = embyViewModel,
                playbackCommandNonce = playbackCommandNonce,
                pendingPlaybackCommand = pendingPlaybackCommand,
                onConsumePlaybackCommand = onConsumePlaybackCommand,
                onEnterPictureInPicture = onEnterPictureInPicture,
                onPictureInPicturePlayingChanged = onPictureInPicturePlayingChanged,
                onPlaybackSessionChanged = onPlaybackSessionChanged,
                downloaderViewModel = downloaderViewModel,
                menuRequestNonce = menuRequestNonce,
                gameFocused = gameFocused,
                onGameFocusedChange = onGameFocusedChange,
                onRequestNotificationPermission = onRequestNotificationPermission,
                onRootMenuVisibleChange = onRootMenuVisibleChange,
                state = state,
                embyState = embyState,
                downloaderState = downloaderState,
                gameChatState = gameChatState,
                chatOpen = chatOpen,
                chatCollapsed = chatCollapsed,
                gameLobbyState = gameLobbyState,
                gameLeaderboardState = gameLeaderboardState,
                embyMusicLibraryEnabled = embyMusicLibraryEnabled,
                onEmbyMusicLibraryEnabledChange = onEmbyMusicLibraryEnabledChange,
                avatarPath = avatarPath,
                context = context,
                scope = scope,
                avatarPicker = avatarPicker,
            )
        }
        // The phone's floating mini app; a long press on its bubble hands it to the system overlay.
        if (onEnableSystemMiniApp != null && state.authenticated && !inPictureInPictureMode) {
            FloatingMiniApp(
                state = state,
                playerVisible = playerVisible,
                onOpenTab = viewModel::selectTab,
                onSelectGame = viewModel::selectMiniGame,
                onGameAction = viewModel::gameAction,
                onHorseAction = viewModel::horseAction,
                onHorseRaceAction = viewModel::horseRaceAction,
                onDraftChange = viewModel::setChatDraft,
                onSendChat = viewModel::sendChat,
                onReplyChat = viewModel::setChatReplyTarget,
                onCancelReply = viewModel::clearChatReplyTarget,
                onChatPollingChanged = viewModel::setMiniChatPolling,
                onPrepareMiniApp = { kind, onResolved -> viewModel.prepareMiniApp(kind) { it?.let(onResolved) } },
                panelOpacity = loadMiniAppOpacity(context),
                onLongPressSystemOverlay = onEnableSystemMiniApp,
            )
        }
        // No snackbar shows in the picture-in-picture window.
        if (!inPictureInPictureMode) {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp),
            )
        }
        state.randomDropNotice?.let { drop ->
            RandomDropNotice(
                notice = drop,
                onDismiss = viewModel::consumeRandomDropNotice,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = if (gameFocused || playerVisible) 16.dp else 84.dp),
            )
        }
    }
}

/**
 * The branch order is the rule: loading wins over everything, and the player or the shell appear
 * only once authenticated is true.
 */
@Composable
internal fun PortalAppTvContent(
    playerVisible: Boolean,
    inPictureInPictureMode: Boolean,
    snackbarHostState: SnackbarHostState,
    viewModel: PortalViewModel,
    embyViewModel: EmbyViewModel,
    playbackCommandNonce: Int,
    pendingPlaybackCommand: PlaybackCommandEvent?,
    onConsumePlaybackCommand: () -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    downloaderViewModel: DownloaderViewModel,
    menuRequestNonce: Int,
    gameFocused: Boolean,
    onGameFocusedChange: (Boolean) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onRootMenuVisibleChange: (Boolean) -> Unit,
    state: PortalUiState,
    embyState: EmbyUiState,
    downloaderState: DownloaderUiState,
    gameChatState: GameChatUiState,
    chatOpen: Boolean,
    chatCollapsed: Boolean,
    gameLobbyState: GameLobbyUiState,
    gameLeaderboardState: GameLeaderboardUiState,
    embyMusicLibraryEnabled: Boolean,
    onEmbyMusicLibraryEnabledChange: (Boolean) -> Unit,
    avatarPath: String?,
    context: Context,
    scope: CoroutineScope,
    avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
) {
    when {
        state.loading -> LoadingScreen()
        // This screen stays until the state reports authenticated.
        !state.authenticated -> AuthScreen(
            state = state,
            onUidChange = viewModel::setUid,
            onCodeChange = viewModel::setCode,
            onSubmitUid = viewModel::submitUid,
            onSubmitCode = viewModel::submitCode,
            onChangeUid = viewModel::changeUid,
            tvLoginRequest = viewModel::tvLoginRequest,
            onTvLogin = viewModel::acceptTvLogin,
            onTelegramLogin = viewModel::startTelegramLogin,
        )
        // Playback takes over the whole content, so the shell is not composed meanwhile.
        playerVisible -> EmbyPlaybackHost(
            state = embyState,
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
        // A music-library toggle updates the state before saving it. Each message launches its
        // own coroutine because showSnackbar suspends.
        else -> MainShell(
            state = state,
            viewModel = viewModel,
            embyState = embyState,
            embyViewModel = embyViewModel,
            downloaderState = downloaderState,
            downloaderViewModel = downloaderViewModel,
            gameChatState = gameChatState,
            chatOpen = chatOpen,
            chatCollapsed = chatCollapsed,
            gameLobbyState = gameLobbyState,
            gameLeaderboardState = gameLeaderboardState,
            gameFocused = gameFocused,
            menuRequestNonce = menuRequestNonce,
            onGameFocusedChange = onGameFocusedChange,
            embyMusicLibraryEnabled = embyMusicLibraryEnabled,
            onEmbyMusicLibraryEnabledChange = { enabled ->
                onEmbyMusicLibraryEnabledChange(enabled)
                saveEmbyMusicLibraryEnabled(context, enabled)
            },
            onRequestNotificationPermission = onRequestNotificationPermission,
            onMusicMessage = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
            avatarPath = avatarPath,
            onAvatarClick = { avatarPicker.launch("image/*") },
            onNavigationVisibilityChange = onRootMenuVisibleChange,
        )
    }
}

/** Shown while the saved session is being restored. */
@Composable
internal fun LoadingScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = HDSkyCyan)
        Text("正在恢复登录状态…", color = HDSkyMuted)
    }
}

/*
 * Top-level portal screen that gathers the portal, media and downloader view-model flows as
 * Compose State, then hands them to PortalAppComposable11 and, on phones, to a floating mini app.
 * Around that hand-off it runs side effects: binding the signed-in uid, turning view-model
 * messages into snackbars, opening Telegram deep links, syncing the avatar file and moving to the
 * WATCH tab after login. Avatar path, game focus and root menu visibility are created here and
 * passed down as mutable State objects, so this screen and its children read and write the same
 * values. One BackHandler decides what a back press closes, in a fixed order of precedence.
 */
package de.brasatra.hdsky.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.media.ClientDiagnosticsUpload
import de.brasatra.hdsky.model.AppTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PortalApp(
    viewModel: PortalViewModel,
    embyViewModel: EmbyViewModel,
    downloaderViewModel: DownloaderViewModel,
    onOpenTelegram: (String) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    inPictureInPictureMode: Boolean,
    playbackCommandNonce: Int,
    menuRequestNonce: Int = 0,
    pendingPlaybackCommand: PlaybackCommandEvent?,
    onConsumePlaybackCommand: () -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    onEnableSystemMiniApp: (() -> Unit)? = null,
) {
    BindPortalForeground()
    val portalUiState = viewModel.state.collectAsState()
    val state by portalUiState
    val chatOpenState = viewModel.chatOpen.collectAsState()
    val chatCollapsedState = viewModel.chatCollapsed.collectAsState()
    val gameChatUiState = viewModel.gameChat.state.collectAsState()
    val gameLobbyUiState = viewModel.gameLobby.state.collectAsState()
    val gameLeaderboardUiState = viewModel.gameLeaderboards.state.collectAsState()
    val embyUiState = embyViewModel.state.collectAsState()
    val embyState by embyUiState
    val downloaderUiState = downloaderViewModel.state.collectAsState()
    val downloaderState by downloaderUiState
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read from storage only once while this composable stays in composition; after that, only the
    // picker and the sync effect below change it.
    val avatarPathState = remember { mutableStateOf(loadAvatarPath(context)) }
    var avatarPath by avatarPathState
    // Loaded once and passed down as a State holder, so PortalAppComposable11 can read it and
    // change it.
    val embyMusicLibraryEnabledState = remember { mutableStateOf(loadEmbyMusicLibraryEnabled(context)) }
    // rememberSaveable keeps game focus and menu visibility across activity recreation, unlike the
    // plain remember values here.
    val gameFocusedState = rememberSaveable { mutableStateOf(false) }
    var gameFocused by gameFocusedState
    val rootMenuVisibleState = rememberSaveable { mutableStateOf(false) }
    val rootMenuVisible by rootMenuVisibleState
    // Starts at 0, so the first root back press never finishes the activity: the current time
    // minus 0 is far above 2000 ms.
    var lastRootBackAt by remember { mutableLongStateOf(0L) }

    // Waits until loading ends, then binds uid 0 when signed out or when the account has no uid.
    // Example: signing in as uid 42 binds 42; signing out reruns the effect and binds 0.
    LaunchedEffect(state.loading, state.authenticated, state.account?.hdskyUid) {
        if (state.loading) return@LaunchedEffect
        embyViewModel.bindMediaAccount(
            if (state.authenticated) state.account?.hdskyUid ?: 0L else 0L,
        )
        ClientDiagnosticsUpload.bind(
            context,
            if (state.authenticated) state.account?.hdskyUid ?: 0L else 0L,
        )
    }
    val playerVisible = embyState.selectedItem != null
    // Avatar files are tied to the account uid; accounts without a positive uid have no owner key.
    val avatarOwnerKey = state.account?.hdskyUid?.takeIf { it > 0L }?.toString()
    // GetContent gives a null uri when the user cancels, and then nothing is saved. saveAvatar
    // returning null also leaves the current path unchanged.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                saveAvatar(context, snackbarHostState, uri, avatarOwnerKey)
                    ?.let { avatarPath = it }
            }
        }
    }

    // Branch order sets precedence: an open transfer preview closes first, on any tab, before
    // downloader details, media navigation, game focus or tab switching are considered.
    BackHandler(enabled = !playerVisible) {
        if (state.transferPreview != null) {
            viewModel.closeTransferPreview()
        } else if (state.selectedTab == AppTab.RESOURCES && downloaderState.detailServerId != null) {
            downloaderViewModel.closeDetail()
        } else if (state.selectedTab == AppTab.WATCH && embyState.selectedItem != null) {
            embyViewModel.closePlayer()
        } else if (state.selectedTab == AppTab.WATCH && rootMenuVisible) {
            // A second back press within two seconds finishes the activity.
            val now = System.currentTimeMillis()
            // Example: the first press at t=10000 stores the time and shows the hint, and a second
            // press at t=11500 (1500 ms later) finishes the activity. A second press at t=12100
            // instead stores the time again and shows the hint again.
            if (now - lastRootBackAt <= 2_000L) {
                // Unwraps ContextWrapper layers until an Activity is found; if none is in the
                // chain, the press does nothing.
                generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                    .filterIsInstance<Activity>()
                    .firstOrNull()
                    ?.finish()
            } else {
                lastRootBackAt = now
                scope.launch {
                    snackbarHostState.showAppSnackbar("再按一次返回退出应用", SnackbarDuration.Short)
                }
            }
        } else if (state.selectedTab == AppTab.WATCH &&
            (embyState.detailItem != null || embyState.searchMode || embyState.breadcrumbs.isNotEmpty())
        ) {
            // Media navigation steps back through detail, search or breadcrumbs before the
            // menu-less WATCH root is reached.
            embyViewModel.goBack()
        } else if (gameFocused) {
            // Leaving game focus takes priority over switching tabs, so from GAMES the first back
            // press only clears focus and the next returns to WATCH.
            gameFocused = false
        } else if (state.selectedTab != AppTab.WATCH) {
            // Any tab other than WATCH goes back to WATCH first; only WATCH can reach the exit
            // check.
            viewModel.selectTab(AppTab.WATCH)
        } else {
            val now = System.currentTimeMillis()
            if (now - lastRootBackAt <= 2_000L) {
                generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                    .filterIsInstance<Activity>()
                    .firstOrNull()
                    ?.finish()
            } else {
                lastRootBackAt = now
                scope.launch {
                    snackbarHostState.showAppSnackbar("再按一次返回退出应用", SnackbarDuration.Short)
                }
            }
        }
    }

    // Snackbars are launched in the composition scope, not in the effect's coroutine.
    // consumeMessage sets the message to null, which restarts this effect and would cancel a
    // snackbar still suspended inside it.
    LaunchedEffect(state.message) {
        state.message?.let {
            scope.launch { snackbarHostState.showSnackbar(it) }
            viewModel.consumeMessage()
        }
    }
    // Errors are not consumed, so an error shows once per distinct value; the same string set
    // again does not show again.
    LaunchedEffect(state.error) {
        state.error?.let {
            scope.launch { snackbarHostState.showSnackbar(it) }
        }
    }
    LaunchedEffect(embyState.message) {
        embyState.message?.let {
            scope.launch { snackbarHostState.showSnackbar(it) }
            embyViewModel.consumeMessage()
        }
    }
    // Reopens Telegram each time the challenge's deep link changes to a non-blank value.
    LaunchedEffect(state.telegramChallenge?.deepLink) {
        state.telegramChallenge?.deepLink?.takeIf { it.isNotBlank() }?.let { link -> onOpenTelegram(link) }
    }
    // Runs on sign-in and whenever the owner key changes; it skips signed-out states and accounts
    // without a positive uid.
    LaunchedEffect(state.authenticated, avatarOwnerKey) {
        if (!state.authenticated || avatarOwnerKey.isNullOrBlank()) return@LaunchedEffect
        // Any exception from the download ends the effect and keeps whatever avatar is stored
        // locally.
        val downloaded = runCatching { PortalApi(context).downloadAvatar() }.getOrElse { return@LaunchedEffect }
        if (downloaded != null) {
            val (bytes, contentType) = downloaded
            val savedPath = withContext(Dispatchers.IO) {
                // Disk writing runs on the IO dispatcher. A null result means the save failed, and
                // the old path is kept.
                PortalAppAvatarSave8(context, bytes, contentType, avatarOwnerKey).invoke()
            }
            if (savedPath != null) {
                avatarPath = savedPath
            }
        } else if (loadAvatarOwner(context) != avatarOwnerKey) {
            withContext(Dispatchers.IO) {
                clearAvatar(context)
            }
            avatarPath = null
        }
    }
    // Keyed on authenticated alone, so this also runs when the screen first composes while already
    // signed in, requesting notification permission again.
    LaunchedEffect(state.authenticated) {
        if (state.authenticated) {
            if (state.selectedTab == AppTab.HOME) {
                viewModel.selectTab(AppTab.WATCH)
            }
            onRequestNotificationPermission()
        }
    }
    // Any tab change away from GAMES drops game focus, so it never carries over when GAMES is
    // opened again.
    LaunchedEffect(state.selectedTab) {
        if (state.selectedTab != AppTab.GAMES) {
            gameFocused = false
        }
    }

    // The key list mixes loading flags, the selected tab, game and selection ids. Breadcrumbs are
    // mapped to their ids, so only the ids in the path are compared.
    TvFocusFrameHost(
        listOf(
            state.loading,
            embyState.loading,
            embyState.detailLoading,
            embyState.loadingPlayback,
            state.selectedTab,
            state.selectedGame,
            state.selectedRoundId,
            gameFocused,
            embyState.loggedIn,
            embyState.selectedLibraryId,
            embyState.breadcrumbs.map { it.id },
            embyState.searchMode,
            embyState.detailItem?.id,
            embyState.selectedItem?.id,
            embyState.selectedSeasonId,
            downloaderState.selectedPage,
            downloaderState.detailServerId,
            downloaderState.taskDetails?.taskId,
        ),
    ) {
        Surface(color = HDSkyBackground) {
            // The State holders are passed uncollected, so the child reads current values and
            // writes shared ones such as avatar path, game focus and menu visibility.
            PortalAppComposable11(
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
                gameFocusedState = gameFocusedState,
                onRequestNotificationPermission = onRequestNotificationPermission,
                rootMenuVisibleState = rootMenuVisibleState,
                portalUiState = portalUiState,
                embyUiState = embyUiState,
                downloaderUiState = downloaderUiState,
                gameChatUiState = gameChatUiState,
                chatOpenState = chatOpenState,
                chatCollapsedState = chatCollapsedState,
                gameLobbyUiState = gameLobbyUiState,
                gameLeaderboardUiState = gameLeaderboardUiState,
                embyMusicLibraryEnabledState = embyMusicLibraryEnabledState,
                avatarPathState = avatarPathState,
                context = context,
                scope = scope,
                avatarPicker = avatarPicker,
            ).invoke()
            // The phone's floating mini app; a long press on its bubble hands it to the system overlay.
            if (onEnableSystemMiniApp != null && state.authenticated && !inPictureInPictureMode) {
                // The mini app shows only when a system mini app handler is supplied, the user is
                // signed in and the activity is not in picture-in-picture. Results from
                // prepareMiniApp that are null are dropped, so onResolved runs only with a value,
                // and the panel opacity is read from storage on each recomposition.
                FloatingMiniApp(
                    state = state,
                    playerVisible = playerVisible,
                    onOpenTab = viewModel::selectTab,
                    onSelectGame = SelectMiniGameReference(viewModel),
                    onGameAction = viewModel::gameAction,
                    onHorseAction = HorseAction(viewModel),
                    onHorseRaceAction = HorseRaceAction(viewModel),
                    onDraftChange = SetChatDraft(viewModel),
                    onSendChat = viewModel::sendChat,
                    onReplyChat = viewModel::setChatReplyTarget,
                    onCancelReply = viewModel::clearChatReplyTarget,
                    onChatPollingChanged = viewModel::setMiniChatPolling,
                    onPrepareMiniApp = { kind, onResolved -> viewModel.prepareMiniApp(kind) { it?.let(onResolved) } },
                    panelOpacity = loadMiniAppOpacity(context),
                    onLongPressSystemOverlay = onEnableSystemMiniApp,
                )
            }
        }
    }
}

/*
 * Composes the main TV layout: a navigation rail beside a focus group that holds the selected
 * tab's content, with a transfer preview dialog shown on top when one is pending. Whether the rail
 * shows is one saved flag. Focus changes on either side, back presses and a menu request nonce all
 * change it. Each change is reported to the caller, and hiding the rail moves focus into the
 * content one frame later. On Watch, back presses first scroll up and pop Emby breadcrumbs before
 * the rail returns. When the account uid becomes positive, cookie sync and then Emby cloud sync
 * are requested.
 */
package de.brasatra.hdsky.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.brasatra.hdsky.model.Account
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.TransferDialog
import de.brasatra.hdsky.ui.tv.LocalTvContentActive
import de.brasatra.hdsky.ui.tv.TvWatchNavigation
import de.brasatra.hdsky.ui.tv.LocalTvWatchNavigation

@Composable
fun MainShell(
    state: PortalUiState,
    viewModel: PortalViewModel,
    embyState: EmbyUiState,
    embyViewModel: EmbyViewModel,
    downloaderState: DownloaderUiState,
    downloaderViewModel: DownloaderViewModel,
    gameChatState: GameChatUiState,
    chatOpen: Boolean,
    chatCollapsed: Boolean,
    gameLobbyState: GameLobbyUiState,
    gameLeaderboardState: GameLeaderboardUiState,
    gameFocused: Boolean,
    menuRequestNonce: Int,
    onGameFocusedChange: (Boolean) -> Unit,
    embyMusicLibraryEnabled: Boolean,
    onEmbyMusicLibraryEnabledChange: (Boolean) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onMusicMessage: (String) -> Unit,
    avatarPath: String?,
    onAvatarClick: () -> Unit,
    onNavigationVisibilityChange: (Boolean) -> Unit
) {
    // Attached to the content column so the effect below can pull focus into the content when the
    // rail hides.
    val contentFocus = remember { FocusRequester() }
    val context = LocalContext.current
    // Saved across recreation and true at start, so the rail is visible on first launch.
    var navigationVisible by rememberSaveable { mutableStateOf(true) }
    val tvWatchNavigation = remember { TvWatchNavigation() }
    // Keyed on the flag, so it runs once at start (reporting true) and again after every change.
    LaunchedEffect(navigationVisible) {
        onNavigationVisibilityChange(navigationVisible)
        if (!navigationVisible) {
            // Wait for the next frame before moving focus to the content.
            withFrameNanos { }
            // requestFocus throws if the requester is not yet attached to a node, so runCatching
            // drops that case instead of failing the effect.
            runCatching { contentFocus.requestFocus() }
        }
    }
    // Back handling while the navigation rail is hidden: Watch first scrolls up and walks back
    // through its Emby breadcrumbs, then back shows the rail again.
    val watchPageScrollableAtTop = state.selectedTab == AppTab.WATCH &&
        embyState.detailItem == null &&
        !embyState.searchMode
    // Tells whether back may go straight to showing the rail. For example, Watch with no detail,
    // no search and one breadcrumb gives false here, but the handler stays enabled through
    // watchPageScrollableAtTop and pops that breadcrumb.
    val nonCollapsingBackEnabled = when (state.selectedTab) {
        AppTab.WATCH -> embyState.detailItem == null &&
            !embyState.searchMode &&
            embyState.breadcrumbs.isEmpty()
        // Resources only handles back here when no server detail is open.
        AppTab.RESOURCES ->
            downloaderState.detailServerId == null
        else -> true
    }
    // Disabled while the rail is visible or a game has focus, so those presses reach other
    // handlers or the activity default.
    BackHandler(
        enabled = !navigationVisible &&
            !gameFocused &&
            (nonCollapsingBackEnabled || watchPageScrollableAtTop)
    ) {
        // scrollUpIfNeeded returning true means the press was spent scrolling, so nothing else
        // happens on this press.
        if (watchPageScrollableAtTop && tvWatchNavigation.scrollUpIfNeeded()) return@BackHandler
        // Each breadcrumb level in Watch's Emby navigation takes one back press.
        if (watchPageScrollableAtTop && embyState.breadcrumbs.isNotEmpty()) {
            // Pops one Emby level, and the rail stays hidden until the breadcrumbs are empty.
            embyViewModel.goBack()
            return@BackHandler
        }
        navigationVisible = true
    }
    // Zero is treated as "no request", and any later nonzero value leaves the game and shows the
    // rail. A nonzero value already present on first composition also triggers it.
    LaunchedEffect(menuRequestNonce) {
        if (menuRequestNonce != 0) {
            onGameFocusedChange(false)
            navigationVisible = true
        }
    }

    // Read from settings only on first composition and not saved across recreation. The
    // MutableState is handed down so tab content can toggle it.
    val voiceEnabled = remember {
        mutableStateOf(GameAudioSettings.isVoiceEnabled(context))
    }

    // Scoped to the nearest ViewModelStoreOwner, so these instances outlive recomposition and are
    // shared with the bindings below.
    val siteResourcesViewModel: SiteResourcesViewModel = viewModel()
    val diceForumViewModel: DiceForumViewModel = viewModel()
    val diceForumState by diceForumViewModel.state.collectAsState()
    // Rebuilt on every recomposition from the current forum state.
    val diceForumBindings = createDiceForumBindings(
        state = diceForumState,
        diceViewModel = diceForumViewModel,
        siteResourcesViewModel = siteResourcesViewModel,
        portalViewModel = viewModel,
        onGameFocusedChange = onGameFocusedChange
    )

    // When the account uid changes, sync the site cookies and then the Emby cloud data for it.
    val account: Account? = state.account
    // A null uid, or a uid of zero or below, skips both syncs. The uid is read again from state
    // inside the effect.
    LaunchedEffect(account?.hdskyUid) {
        val nextUid: Long? = state.account?.hdskyUid
        if (nextUid != null && nextUid > 0L) {
            siteResourcesViewModel.syncCookieCloud(authenticated = true, uid = nextUid)
            embyViewModel.syncCloud(nextUid)
        }
    }

    Scaffold(containerColor = Color.Transparent) { padding ->
        Row(
            modifier = Modifier.fillMaxSize().padding(padding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A focused game hides the rail regardless of the flag. Rail focus leaving sets the
            // flag false, and entering content hides it explicitly.
            if (!gameFocused && navigationVisible) {
                TvNavigationRail(
                    selectedTab = state.selectedTab,
                    displayName = state.account?.displayName.orEmpty(),
                    avatarPath = avatarPath,
                    onSelect = MainShellTabSelected(onGameFocusedChange, viewModel),
                    onFocusChange = { navigationVisible = it },
                    onEnterContent = { navigationVisible = false }
                )
            }
            // Watch uses no padding, and other tabs get 12 dp on each axis. Focus entering this
            // group hides the rail, and focus leaving it shows the rail again.
            Column(
                Modifier.weight(1f).fillMaxHeight()
                    .padding(if (state.selectedTab == AppTab.WATCH) 0.dp else 12.dp, if (state.selectedTab == AppTab.WATCH) 0.dp else 12.dp)
                    .focusRequester(contentFocus)
                    .focusGroup()
                    .onFocusChanged { navigationVisible = !it.hasFocus },
                horizontalAlignment = Alignment.Start
            ) {
                // Content counts as active when the rail is hidden or a game holds focus. The
                // Watch scroll helper is shared with the back handler above.
                CompositionLocalProvider(
                    LocalTvContentActive provides (!navigationVisible || gameFocused),
                    LocalTvWatchNavigation provides tvWatchNavigation
                ) {
                MainShellTabContent(
                    state = state,
                    viewModel = viewModel,
                    avatarPath = avatarPath,
                    gameFocused = gameFocused,
                    onGameFocusedChange = onGameFocusedChange,
                    chatOpen = chatOpen,
                    chatCollapsed = chatCollapsed,
                    gameChatState = gameChatState,
                    gameLobbyState = gameLobbyState,
                    gameLeaderboardState = gameLeaderboardState,
                    diceBindings = diceForumBindings,
                    embyMusicLibraryEnabled = embyMusicLibraryEnabled,
                    embyState = embyState,
                    embyViewModel = embyViewModel,
                    onRequestNotificationPermission = onRequestNotificationPermission,
                    onMusicMessage = onMusicMessage,
                    downloaderState = downloaderState,
                    siteResourcesViewModel = siteResourcesViewModel,
                    downloaderViewModel = downloaderViewModel,
                    onAvatarClick = onAvatarClick,
                    onEmbyMusicLibraryEnabledChange = onEmbyMusicLibraryEnabledChange,
                    gameVoiceEnabledState = voiceEnabled,
                    context = context
                )
                }
            }
        }
    }

    // Shown only while a preview is present. Closing and confirming both go to the portal view
    // model.
    state.transferPreview?.let { preview ->
        TransferDialog(preview, viewModel::closeTransferPreview, viewModel::confirmTransfer)
    }
}

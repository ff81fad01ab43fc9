/*
 * Shows the screen for the portal's selected main tab and connects each screen's callbacks back to
 * the view models. Data flows down from PortalUiState, EmbyUiState and DownloaderUiState, and
 * events flow back up. They return through view-model method references or through small wrapper
 * values such as SelectGameAction, each built from the view model. Game focus, chat open and
 * collapsed flags and the music-library flag come from the caller, which owns them. The game-voice
 * MutableState is also the caller's, and this code writes to it. ResourcesTab holds the long
 * wiring of the resources screen to DownloaderViewModel, so the tab switch stays short.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.ChatScreen
import de.brasatra.hdsky.ui.screens.EmbyScreen
import de.brasatra.hdsky.ui.screens.GamesScreen
import de.brasatra.hdsky.ui.screens.HDSkyMediaRoomScreen
import de.brasatra.hdsky.ui.screens.HomeScreen
import de.brasatra.hdsky.ui.screens.ProfileScreen
import de.brasatra.hdsky.ui.screens.ResourcesScreen
import de.brasatra.hdsky.ui.tv.TvSavedPage

/** Content of the selected main tab, kept as a saved page per tab. */
@Composable
internal fun MainShellTabContent(
    state: PortalUiState,
    viewModel: PortalViewModel,
    avatarPath: String?,
    gameFocused: Boolean,
    onGameFocusedChange: (Boolean) -> Unit,
    chatOpen: Boolean,
    chatCollapsed: Boolean,
    gameChatState: GameChatUiState,
    gameLobbyState: GameLobbyUiState,
    gameLeaderboardState: GameLeaderboardUiState,
    diceBindings: DiceForumBindings,
    embyMusicLibraryEnabled: Boolean,
    embyState: EmbyUiState,
    embyViewModel: EmbyViewModel,
    onRequestNotificationPermission: () -> Unit,
    onMusicMessage: (String) -> Unit,
    downloaderState: DownloaderUiState,
    siteResourcesViewModel: SiteResourcesViewModel,
    downloaderViewModel: DownloaderViewModel,
    onAvatarClick: () -> Unit,
    onEmbyMusicLibraryEnabledChange: (Boolean) -> Unit,
    gameVoiceEnabledState: MutableState<Boolean>,
    context: Context,
) {
    // The page key interpolates selectedTab through its toString. For an enum without an override,
    // that is the constant's name, so AppTab.HOME yields "tab:HOME". Each tab gets its own key, so
    // switching tabs switches to a different saved page rather than reusing one.
    TvSavedPage("tab:${state.selectedTab}") {
        // Only HOME, WALLET, GAMES, CHAT, WATCH, RESOURCES and PROFILE have branches. Any other
        // tab value falls through to the else branch and composes nothing inside the saved page.
        when (state.selectedTab) {
            // Choosing a tab from the home screen does two things. It updates the view model's
            // selected tab and also reports game focus as false. This way a focused game state
            // held by the caller is not carried into whatever tab is opened next.
            AppTab.HOME -> HomeScreen(
                state = state,
                onSelectTab = { tab ->
                    viewModel.selectTab(tab)
                    onGameFocusedChange(false)
                },
            )
            // The wallet page receives the whole portal state and view model rather than
            // individual callbacks.
            AppTab.WALLET -> PortalWalletPage(state, viewModel)
            // Focus is not stored here. gameFocused and onGameFocusedChange are passed straight
            // through, so the caller decides how focus is kept. chatOpen and chatCollapsed are
            // read from parameters, but their toggles are sent to the view model, so a change only
            // shows once the caller supplies new values. Lobby, leaderboard and game-chat actions
            // go to the matching sub-objects on the view model, not to the view model itself.
            AppTab.GAMES -> GamesScreen(
                state = state,
                avatarPath = avatarPath,
                focused = gameFocused,
                onFocusedChange = onGameFocusedChange,
                onSelectGame = SelectGameAction(viewModel),
                onAction = viewModel::gameAction,
                onJoinTable = viewModel::joinGameTable,
                onSetGameAutoSignup = viewModel::setGameAutoSignup,
                onSetGameAutoStart = SetGameAutoStart(viewModel),
                chatOpen = chatOpen,
                chatCollapsed = chatCollapsed,
                onChatToggle = SetChatOpen(viewModel),
                onChatCollapsedChange = SetChatCollapsed(viewModel),
                onSelectRound = SelectRound(viewModel),
                onEmote = SendGameEmote(viewModel),
                onHorseAction = HorseAction(viewModel),
                onHorseRaceAction = HorseRaceAction(viewModel),
                gameChatState = gameChatState,
                gameLobbyState = gameLobbyState,
                gameLeaderboardState = gameLeaderboardState,
                onRefreshLobby = viewModel.gameLobby::refresh,
                onRefreshLeaderboards = viewModel.gameLeaderboards::refresh,
                onGameChatRoom = viewModel.gameChat::openRoom,
                onGameChatActive = viewModel.gameChat::setActive,
                onGameChatDraftChange = viewModel.gameChat::setDraft,
                onGameChatSend = viewModel.gameChat::send,
                onGameChatRefresh = viewModel.gameChat::refresh,
                onGameChatReply = SetReplyTarget(viewModel.gameChat),
                onGameChatCancelReply = ClearReplyTarget(viewModel.gameChat),
                onConsumeNotificationRoute = ConsumeNotificationRoute(viewModel),
                dice = diceBindings,
            )
            // The chat tab reads everything from the portal state. Only the draft update goes
            // through a wrapper value, while send, refresh and the reply target use direct
            // view-model method references.
            AppTab.CHAT -> ChatScreen(
                state = state,
                onDraftChange = SetChatDraft(viewModel),
                onSend = viewModel::sendChat,
                onRefresh = viewModel::refreshChat,
                onReply = viewModel::setChatReplyTarget,
                onCancelReply = viewModel::clearChatReplyTarget,
            )
            AppTab.WATCH -> {
                // The music-library flag decides which watch screen is shown. When it is true, the
                // media-room screen takes the whole tab and the video screen is not composed at all.
                if (embyMusicLibraryEnabled) {
                    // If the portal account is null, ownerUid falls back to 0L. Only this branch
                    // receives the notification-permission request and the music-message callback,
                    // so both are only reachable while the music library is enabled.
                    HDSkyMediaRoomScreen(
                        state = embyState,
                        viewModel = embyViewModel,
                        onRequestNotificationPermission = onRequestNotificationPermission,
                        onMusicMessage = onMusicMessage,
                        ownerUid = state.account?.hdskyUid ?: 0L,
                    )
                } else {
                    // Only the video branch is wrapped in its own HDSkyTheme(true) call; the
                    // media-room branch is not.
                    HDSkyTheme(true) {
                        // The video screen gets the same ownerUid fallback of 0L when there is no
                        // account. It is handed no notification or music callbacks.
                        EmbyScreen(
                            state = embyState,
                            viewModel = embyViewModel,
                            ownerUid = state.account?.hdskyUid ?: 0L,
                        )
                    }
                }
            }
            // The resources tab takes only the downloader state and its two view models. Nothing
            // from the portal state is passed down.
            AppTab.RESOURCES -> ResourcesTab(downloaderState, siteResourcesViewModel, downloaderViewModel)
            // The voice toggle writes the in-memory state first, so the screen reflects the change
            // at once. It then stores the value through GameAudioSettings, where the game voice
            // prompts read it.
            AppTab.PROFILE -> ProfileScreen(
                state = state,
                embyState = embyState,
                onLogout = viewModel::logout,
                onEmbyLogout = embyViewModel::logout,
                onDailyCheckin = viewModel::dailyCheckin,
                avatarPath = avatarPath,
                onAvatarClick = onAvatarClick,
                playerPreferences = embyState.playerPreferences,
                onUpdatePlayerPreferences = embyViewModel::updatePlayerPreferences,
                embyMusicLibraryEnabled = embyMusicLibraryEnabled,
                onEmbyMusicLibraryEnabledChange = onEmbyMusicLibraryEnabledChange,
                gameVoiceEnabled = gameVoiceEnabledState.value,
                onGameVoiceEnabledChange = { enabled ->
                    gameVoiceEnabledState.value = enabled
                    GameAudioSettings.setVoiceEnabled(context, enabled)
                },
            )
            else -> Unit
        }
    }
}

/** The Resources tab: the site's torrents and the downloaders, joined to their view models. */
@Composable
internal fun ResourcesTab(state: DownloaderUiState, siteResourcesViewModel: SiteResourcesViewModel, downloaderViewModel: DownloaderViewModel) {
    // Nearly every callback is a method reference on downloaderViewModel, so the screen's events
    // map one-to-one onto view-model methods. The exceptions are the two refresh lambdas.
    // onRefresh calls refresh() with its default arguments, while onAutoRefresh passes autoRefresh
    // = true, so the view model can tell a user refresh from an automatic one. The site view model
    // is passed whole as siteViewModel. onConsumeMessage and onConsumeError let the screen report
    // that it has shown a message or error.
    ResourcesScreen(
        state = state,
        siteViewModel = siteResourcesViewModel,
        onSelectPage = downloaderViewModel::selectPage,
        onRefresh = { downloaderViewModel.refresh() },
        onAutoRefresh = { downloaderViewModel.refresh(autoRefresh = true) },
        onToggleAnalytics = downloaderViewModel::toggleAnalytics,
        onOpenCloudDownloaderManager = downloaderViewModel::openCloudDownloaderManager,
        onCloseCloudDownloaderManager = downloaderViewModel::closeCloudDownloaderManager,
        onToggleCloudDownloaderSelection = downloaderViewModel::toggleCloudDownloaderSelection,
        onDownloadSelectedCloudDownloaders = downloaderViewModel::downloadSelectedCloudDownloaders,
        onDeleteSelectedCloudDownloaders = downloaderViewModel::deleteSelectedCloudDownloaders,
        onOpenAddServer = downloaderViewModel::openAddServer,
        onCloseAddServer = downloaderViewModel::closeAddServer,
        onAddServer = downloaderViewModel::addServer,
        onOpenDetail = downloaderViewModel::openDetail,
        onCloseDetail = downloaderViewModel::closeDetail,
        onDeleteServer = downloaderViewModel::deleteServer,
        onOpenAddTorrent = downloaderViewModel::openAddTorrent,
        onCloseAddTorrent = downloaderViewModel::closeAddTorrent,
        // The add dialog hands whether the torrent is added paused.
        onAddTorrent = downloaderViewModel::addTorrent,
        onControlTasks = downloaderViewModel::controlTasks,
        onEditTasks = downloaderViewModel::editTasks,
        onDeleteTasks = downloaderViewModel::deleteTasks,
        onOpenTaskDetails = downloaderViewModel::openTaskDetails,
        onCloseTaskDetails = downloaderViewModel::closeTaskDetails,
        onRefreshTaskDetails = downloaderViewModel::refreshTaskDetails,
        onSelectTaskDetailsTab = downloaderViewModel::selectTaskDetailsTab,
        onSetQbTorrentOption = downloaderViewModel::setQbTorrentOption,
        onQbInfoAction = downloaderViewModel::performQbInfoAction,
        onSetQbFilePriority = downloaderViewModel::setQbFilePriority,
        onAddQbTrackers = downloaderViewModel::addQbTrackers,
        onEditQbTracker = downloaderViewModel::editQbTracker,
        onRemoveQbTracker = downloaderViewModel::removeQbTracker,
        onOpenFilter = downloaderViewModel::openFilter,
        onCloseFilter = downloaderViewModel::closeFilter,
        onQueryChange = downloaderViewModel::setQuery,
        onSetSort = downloaderViewModel::setSort,
        onSetReverse = downloaderViewModel::setReverse,
        onSetStatusFilter = downloaderViewModel::setStatusFilter,
        onSetCategoryFilter = downloaderViewModel::setCategoryFilter,
        onSetTagFilter = downloaderViewModel::setTagFilter,
        onSetSavePathFilter = downloaderViewModel::setSavePathFilter,
        onSetTrackerFilter = downloaderViewModel::setTrackerFilter,
        onResetFilter = downloaderViewModel::resetFilter,
        onConsumeMessage = downloaderViewModel::consumeMessage,
        onConsumeError = downloaderViewModel::consumeError,
    )
}

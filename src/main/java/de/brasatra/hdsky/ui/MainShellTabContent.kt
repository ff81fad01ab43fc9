package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.ChatScreen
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
    // The key changes with the selected tab, so each tab gets its own saved page. Renaming an
    // AppTab constant changes its key and separates it from what was saved under the old name.
    TvSavedPage("tab:${state.selectedTab}") {
        // Tabs not handled below fall through to the else branch and show an empty page.
        when (state.selectedTab) {
            // Choosing a tab from the home screen also clears game focus, so leaving through a
            // home shortcut never carries a focused game into the next tab.
            AppTab.HOME -> HomeScreen(
                state = state,
                onToggleSave = viewModel::toggleSelectedSheetSaveState,
                onSelectTab = { tab ->
                    viewModel.selectTab(tab)
                    onGameFocusedChange(false)
                },
                onLoadFullRanking = viewModel::loadFullRanking,
                onSubmitPersonalUid = viewModel::submitPersonalInsightsUid,
                onClearPersonalUid = viewModel::clearPersonalInsightsUid,
            )
            AppTab.WALLET -> PortalWalletPage(state, viewModel)
            // The chat, lobby and leaderboard states are passed in separately rather than read
            // from PortalUiState. Their refresh and chat handlers are bound to the gameLobby,
            // gameLeaderboards and gameChat members, not to viewModel itself.
            AppTab.GAMES -> GamesScreen(
                state = state,
                avatarPath = avatarPath,
                isGameFocused = gameFocused,
                onGameFocusedChange = onGameFocusedChange,
                onLoadGameHost = viewModel::loadGameHost,
                onJoinGameLobby = viewModel::joinGameLobby,
                onLoadOnlineUsers = viewModel::loadOnlineUsers,
                onSelectGameRoom = viewModel::selectGameRoom,
                onSendGameInvite = viewModel::sendGameInvite,
                isChatOpen = chatOpen,
                isChatCollapsed = chatCollapsed,
                onOpenChat = viewModel::openGameChat,
                onToggleChatCollapsed = viewModel::collapseGameChat,
                onSendChatDraft = viewModel::sendGameChatDraft,
                onPrepareAttachmentUpload = viewModel::prepareGameChatAttachmentUpload,
                onUploadAttachment = viewModel::uploadGameChatAttachment,
                onSendAttachment = viewModel::sendGameChatAttachment,
                chatState = gameChatState,
                lobbyState = gameLobbyState,
                leaderboardState = gameLeaderboardState,
                onRefreshLobby = viewModel.gameLobby::refresh,
                onRefreshLeaderboards = viewModel.gameLeaderboards::refresh,
                onLoadGameMessages = viewModel.gameChat::loadGameMessages,
                onRefreshGameChatRemaining = viewModel.gameChat::refreshGameChatRemaining,
                onUpdateGameChatDraft = viewModel.gameChat::updateGameChatDraft,
                onReplyGameChat = viewModel.gameChat::replyGameChat,
                onLoadGameChatCapability = viewModel.gameChat::loadGameChatCapability,
                onPreparePeerAttachmentUpload = viewModel.gameChat::prepareGameChatPeerAttachmentUpload,
                onClearGameChatError = viewModel.gameChat::clearGameChatError,
                onLeaveGame = viewModel::leaveGame,
                diceBindings = diceBindings,
            )
            AppTab.CHAT -> ChatScreen(
                state = state,
                onLoadNotices = viewModel::loadNotices,
                onReadNotice = viewModel::readNotice,
                onMarkAllNoticesRead = viewModel::markAllNoticesRead,
                onDeleteNotice = viewModel::deleteNotice,
                onDeleteAllNotices = viewModel::deleteAllNotices,
            )
            AppTab.WATCH -> {
                // The music-library flag decides which watch screen is shown. When it is true, the
                // media-room screen takes the whole tab and TvWatchPage is not composed at all.
                if (embyMusicLibraryEnabled) {
                    // With no account loaded, the uid falls back to 0L instead of null, so this
                    // screen always receives a Long.
                    HDSkyMediaRoomScreen(
                        state = embyState,
                        viewModel = embyViewModel,
                        onRequestNotificationPermission = onRequestNotificationPermission,
                        onMusicMessage = onMusicMessage,
                        ownerUid = state.account?.hdskyUid ?: 0L,
                    )
                } else {
                    // Only the TvWatchPage branch is wrapped in its own HDSkyTheme(true) call; the
                    // media-room branch is not.
                    HDSkyTheme(true) {
                        // onOpenPortalSheet is a lambda rather than a method reference because
                        // openExistingSheet also needs the current portal state. It captures the
                        // state from this composition.
                        TvWatchPage(
                            state = embyState,
                            onLoadServer = embyViewModel::loadServerInfo,
                            onStartQuickConnect = embyViewModel::startQuickConnect,
                            onUpdateQuickConnectForm = embyViewModel::updateQuickConnectForm,
                            onCheckQuickConnect = embyViewModel::checkQuickConnect,
                            onDisconnect = embyViewModel::disconnect,
                            onOpenHome = embyViewModel::openHome,
                            onOpenLibrary = embyViewModel::openLibrary,
                            onBackToTv = embyViewModel::backToTv,
                            onUpdateSearch = embyViewModel::updateSearch,
                            onOpenMedia = embyViewModel::openMedia,
                            onOpenPortalSheet = { embyViewModel.openExistingSheet(state, it) },
                            onOpenPortalResource = embyViewModel::openExistingResource,
                            onOpenEpisode = embyViewModel::openExistingEpisode,
                        )
                    }
                }
            }
            // The torrent, folder and file renames all go to the same runRenameAction handler.
            // Whatever separates the three must come from the arguments the screen passes, not
            // from which callback fires.
            AppTab.RESOURCES -> ResourcesScreen(
                downloaderState = downloaderState,
                siteResourcesViewModel = siteResourcesViewModel,
                onCheckDownloader = downloaderViewModel::checkDownloader,
                onRegisterDownloader = downloaderViewModel::registerDownloaderKey,
                onLoadTasks = downloaderViewModel::loadTasks,
                onLoadDownloaderConfig = downloaderViewModel::loadDownloaderConfig,
                onUpdateDownloaderConfigForm = downloaderViewModel::updateDownloaderConfigForm,
                onSaveDownloaderConfig = downloaderViewModel::saveDownloaderConfig,
                onAddUrl = downloaderViewModel::runUrlAction,
                onUpdateUrlMagnet = downloaderViewModel::updateDownloaderUrlMagnet,
                onUpdateUrlPath = downloaderViewModel::updateDownloaderUrlPath,
                onUpdateUrlTags = downloaderViewModel::updateDownloaderUrlTags,
                onUpdateUrlLabelPaused = downloaderViewModel::updateDownloaderUrlLabelPaused,
                onAddFileFromChooser = downloaderViewModel::addFileFromChooser,
                onUpdateFilePath = downloaderViewModel::updateDownloaderFilePath,
                onUpdateFileTags = downloaderViewModel::updateDownloaderFileTags,
                onUpdateFileLabelPaused = downloaderViewModel::updateDownloaderFileLabelPaused,
                onShowFiles = downloaderViewModel::runFileAction,
                onHideFiles = downloaderViewModel::hideFiles,
                onSetTaskAttr = downloaderViewModel::runTaskAttrAction,
                onRenameTorrent = downloaderViewModel::runRenameAction,
                onRenameFolder = downloaderViewModel::runRenameAction,
                onRenameFile = downloaderViewModel::runRenameAction,
                onAddPreTask = downloaderViewModel::addPreTask,
                onStartPreTask = downloaderViewModel::startPreTask,
                onUpdatePreTaskMagnet = downloaderViewModel::updatePreTaskMagnet,
                onUpdatePreTaskSavePath = downloaderViewModel::updatePreTaskSavePath,
                onDeletePreTask = downloaderViewModel::deletePreTask,
                onUpdateTagQuery = downloaderViewModel::updateDownloaderTagQuery,
                onSearchTags = downloaderViewModel::searchTags,
                onOpenTag = downloaderViewModel::openTag,
                onUpdateTrackerQuery = downloaderViewModel::updateDownloaderTrackerQuery,
                onSearchTrackers = downloaderViewModel::searchTrackers,
                onOpenTracker = downloaderViewModel::openTracker,
                onLoadIyuu = downloaderViewModel::loadIyuu,
                onToggleIyuu = downloaderViewModel::toggleIyuu,
                onUpdateIyuu = downloaderViewModel::updateIyuu,
                onUpdateOrionQuery = downloaderViewModel::updateDownloaderOrionQuery,
                onSearchOrion = downloaderViewModel::searchOrion,
                onPublishOrion = downloaderViewModel::publishOrion,
                onUpdateFunnelQuery = downloaderViewModel::updateDownloaderFunnelQuery,
                onGetFunnel = downloaderViewModel::getFunnel,
                onUpdateRssForm = downloaderViewModel::updateDownloaderRssForm,
                onResetRssForm = downloaderViewModel::resetRssForm,
                onClearError = downloaderViewModel::clearError,
                onClearNotice = downloaderViewModel::clearNotice,
            )
            // The voice toggle writes the in-memory state first, so the screen reflects the change
            // at once. It then stores the value in the "hdsky_preferences" file, and mode 0 is
            // Context.MODE_PRIVATE. The file name and "game_voice_enabled" key must stay
            // unchanged, or a value stored earlier will not be found under them.
            AppTab.PROFILE -> ProfileScreen(
                state = state,
                embyState = embyState,
                onSaveProfile = viewModel::saveProfile,
                onSaveEmby = embyViewModel::saveEmbyIdentity,
                onLogout = viewModel::logout,
                avatarPath = avatarPath,
                onPickAvatar = onAvatarClick,
                playerPreferences = embyState.playerPreferences,
                onUpdatePlayerPreferences = embyViewModel::setPlayerPreferences,
                embyMusicLibraryEnabled = embyMusicLibraryEnabled,
                onEmbyMusicLibraryEnabledChange = onEmbyMusicLibraryEnabledChange,
                voiceEnabled = gameVoiceEnabledState.value,
                onVoiceEnabledChange = { enabled ->
                    gameVoiceEnabledState.value = enabled
                    context.getSharedPreferences("hdsky_preferences", 0)
                        .edit { putBoolean("game_voice_enabled", enabled) }
                },
            )
            else -> Unit
        }
    }
}

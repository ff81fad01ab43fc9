/*
 * Builds the resources area, a tab row that switches between a site-browsing page and a downloader
 * page, where the downloader page shows either the server list or one server's detail. Downloader
 * state arrives as DownloaderUiState, and every downloader action leaves through a callback
 * parameter. The site page reads SiteResourcesViewModel's state flow, and its callbacks are bound
 * straight to that view model's methods. Dialogs are drawn after the main content, each gated by a
 * visibility flag in the state, and the add-torrent and filter dialogs also need an open server
 * detail. A picked torrent file is held in local state until the add-torrent dialog submits or is
 * dismissed, while messages and errors go to a snackbar once and are then consumed.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.model.ResourceSubPage
import de.brasatra.hdsky.model.TaskDeleteOptions
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SiteResourcesViewModel
import de.brasatra.hdsky.ui.showAppSnackbar
import de.brasatra.hdsky.ui.tv.tvClickable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Picks one of three bodies: the SITE page always wins, even when a server detail is open;
 * otherwise a matching detail server shows its detail, and without one the server list is shown.
 * Because the SITE branch leaves detailServerId untouched, an open detail shows up again when the
 * user switches back to the downloader tab.
 */
@Composable
fun ResourcesScreen(
    state: DownloaderUiState,
    siteViewModel: SiteResourcesViewModel,
    onSelectPage: (ResourceSubPage) -> Unit,
    onRefresh: () -> Unit,
    onAutoRefresh: () -> Unit,
    onToggleAnalytics: () -> Unit,
    onOpenCloudDownloaderManager: () -> Unit,
    onCloseCloudDownloaderManager: () -> Unit,
    onToggleCloudDownloaderSelection: (Long) -> Unit,
    onDownloadSelectedCloudDownloaders: () -> Unit,
    onDeleteSelectedCloudDownloaders: () -> Unit,
    onOpenAddServer: () -> Unit,
    onCloseAddServer: () -> Unit,
    onAddServer: (kind: DownloaderKind, name: String, baseUrl: String, username: String, password: String, downloadDir: String, rememberPassword: Boolean) -> Unit,
    onOpenDetail: (String) -> Unit,
    onCloseDetail: () -> Unit,
    onDeleteServer: (String) -> Unit,
    onOpenAddTorrent: () -> Unit,
    onCloseAddTorrent: () -> Unit,
    onAddTorrent: (magnet: String, uri: Uri?, savePath: String, startNow: Boolean) -> Unit,
    onControlTasks: (downloaderId: String, hashes: List<String>, action: DownloaderTaskAction) -> Unit,
    onEditTasks: (downloaderId: String, hashes: List<String>, edit: DownloaderTaskEdit) -> Unit,
    onDeleteTasks: (downloaderId: String, hashes: List<String>, options: TaskDeleteOptions) -> Unit,
    onOpenTaskDetails: (String) -> Unit,
    onCloseTaskDetails: () -> Unit,
    onRefreshTaskDetails: () -> Unit,
    onSelectTaskDetailsTab: (QbTorrentDetailTab) -> Unit,
    onSetQbTorrentOption: (QbTorrentOption, Boolean) -> Unit,
    onQbInfoAction: (QbTorrentInfoCommand) -> Unit,
    onSetQbFilePriority: (ids: List<Int>, priority: Int) -> Unit,
    onAddQbTrackers: (String) -> Unit,
    onEditQbTracker: (originalUrl: String, newUrl: String) -> Unit,
    onRemoveQbTracker: (String) -> Unit,
    onOpenFilter: () -> Unit,
    onCloseFilter: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSetSort: (DownloadSort) -> Unit,
    onSetReverse: (Boolean) -> Unit,
    onSetStatusFilter: (DownloadFilterStatus) -> Unit,
    onSetCategoryFilter: (String) -> Unit,
    onSetTagFilter: (String) -> Unit,
    onSetSavePathFilter: (String) -> Unit,
    onSetTrackerFilter: (String) -> Unit,
    onResetFilter: () -> Unit,
    onConsumeMessage: () -> Unit,
    onConsumeError: () -> Unit
) {
    // Remembered so one host survives recomposition; both the message and the error effects post
    // to it.
    val snackbarHostState = remember { SnackbarHostState() }
    // Collected on every page, though only the SITE branch reads it.
    val siteUiState by siteViewModel.state.collectAsState()
    // Held here rather than in DownloaderUiState and cleared on dismiss and after submit, so each
    // new add-torrent dialog starts with no file.
    var torrentFileUri by remember { mutableStateOf<Uri?>(null) }
    // GetContent hands back null when the picker is cancelled, and that null replaces any file
    // chosen earlier.
    val torrentFilePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        torrentFileUri = it
    }
    // Null when detailServerId is null or no server in the list has that id; the body then falls
    // back to the home screen and hides the dialogs that need a server.
    val detailServer = state.servers.firstOrNull { it.id == state.detailServerId }

    // Poll the downloader page every three seconds while it is shown.
    LaunchedEffect(state.selectedPage) {
        // Keyed on selectedPage, so leaving the downloader page cancels the loop, and on other
        // pages the effect ends at once.
        if (state.selectedPage != ResourceSubPage.DOWNLOADER) return@LaunchedEffect
        // Called before the first delay so that opening the page refreshes immediately instead of
        // after three seconds.
        onAutoRefresh()
        // isActive turns false once the effect is cancelled by a page change or by leaving
        // composition; delay also stops with cancellation.
        while (isActive) {
            delay(3_000)
            onAutoRefresh()
        }
    }

    // onConsumeMessage runs only after showAppSnackbar returns; if the message changes before
    // then, the effect restarts and the earlier consume call is skipped.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHostState.showAppSnackbar(it)
            onConsumeMessage()
        }
    }

    // A separate effect so that errors and messages are shown and consumed independently of each
    // other.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showAppSnackbar(it)
            onConsumeError()
        }
    }

    // Enabled only while there is something to close, so otherwise back goes to outer handlers.
    // Task details are checked first, so one back closes task details and a second back closes the
    // server detail.
    BackHandler(enabled = detailServer != null || state.taskDetails != null) {
        if (state.taskDetails != null) {
            onCloseTaskDetails()
        } else {
            onCloseDetail()
        }
    }

    // A Box so the snackbar host can sit over the bottom of the column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The site screen places the tabs through its own topContent slot, while the other two
            // branches draw them above their content.
            if (state.selectedPage == ResourceSubPage.SITE) {
                SiteResourcesScreen(
                    state = siteUiState,
                    servers = state.servers,
                    topContent = { ResourceSubPageTabs(page = state.selectedPage, onSelectPage = onSelectPage) },
                    onEnsureLoaded = siteViewModel::ensureLoaded,
                    onRefresh = siteViewModel::refresh,
                    onQueryChange = siteViewModel::setQuery,
                    onClearSearch = siteViewModel::clearSearch,
                    onSearch = siteViewModel::search,
                    onSelectCategory = siteViewModel::selectCategory,
                    onSaveCategoryOrder = siteViewModel::saveCategoryOrder,
                    onResetCategoryOrder = siteViewModel::resetCategoryOrder,
                    onNextPage = siteViewModel::nextPage,
                    onPreviousPage = siteViewModel::previousPage,
                    onResolvePoster = siteViewModel::resolvePoster,
                    onToggleSelection = siteViewModel::toggleSelection,
                    onToggleGroupSelection = siteViewModel::toggleGroupSelection,
                    onExitSelection = siteViewModel::exitSelection,
                    onOpenDetail = siteViewModel::openDetail,
                    onCloseDetail = siteViewModel::closeDetail,
                    onOpenLogin = siteViewModel::openLogin,
                    onCloseLogin = siteViewModel::closeLogin,
                    onCompleteLogin = siteViewModel::completeLogin,
                    onLogout = siteViewModel::logout,
                    onPush = siteViewModel::pushSelected,
                    onPushBatch = siteViewModel::pushSelectedBatch,
                    onConsumeMessage = siteViewModel::consumeMessage,
                    onConsumePushSuccess = siteViewModel::consumePushSuccess,
                    onConsumeError = siteViewModel::consumeError
                )
            } else if (detailServer != null) {
                // In this branch and the next, the tabs are drawn above the content.
                ResourceSubPageTabs(page = state.selectedPage, onSelectPage = onSelectPage)
                DownloaderDetailScreen(
                    server = detailServer,
                    state = state,
                    onClose = onCloseDetail,
                    onRefresh = onRefresh,
                    onOpenAddTorrent = onOpenAddTorrent,
                    onOpenFilter = onOpenFilter,
                    onControlTasks = onControlTasks,
                    onEditTasks = onEditTasks,
                    onDeleteTasks = onDeleteTasks,
                    onOpenTaskDetails = onOpenTaskDetails,
                    onCloseTaskDetails = onCloseTaskDetails,
                    onRefreshTaskDetails = onRefreshTaskDetails,
                    onSelectTaskDetailsTab = onSelectTaskDetailsTab,
                    onSetQbTorrentOption = onSetQbTorrentOption,
                    onQbInfoAction = onQbInfoAction,
                    onSetQbFilePriority = onSetQbFilePriority,
                    onAddQbTrackers = onAddQbTrackers,
                    onEditQbTracker = onEditQbTracker,
                    onRemoveQbTracker = onRemoveQbTracker
                )
            } else {
                ResourceSubPageTabs(page = state.selectedPage, onSelectPage = onSelectPage)
                DownloaderHomeScreen(
                    state = state,
                    onRefresh = onRefresh,
                    onToggleAnalytics = onToggleAnalytics,
                    onOpenCloudDownloaderManager = onOpenCloudDownloaderManager,
                    onOpenAddServer = onOpenAddServer,
                    onOpenDetail = onOpenDetail,
                    onDeleteServer = onDeleteServer
                )
            }
        }
        // Aligned to the bottom centre, overlaying whatever body is shown.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp)
        )
    }

    // The dialogs are composed after the Box, outside it.
    if (state.addServerVisible) {
        AddServerDialog(onDismiss = onCloseAddServer, onSubmit = onAddServer)
    }
    // The torrent is added to this detail server, so the dialog hides if no server matches, even
    // while addTorrentVisible stays true.
    if (state.addTorrentVisible && detailServer != null) {
        AddTorrentDialog(
            server = detailServer,
            fileUri = torrentFileUri,
            onChooseFile = { torrentFilePicker.launch("application/x-bittorrent") },
            onDismiss = {
                torrentFileUri = null
                onCloseAddTorrent()
            },
            onSubmit = { magnet, savePath, startNow ->
                onAddTorrent(magnet, torrentFileUri, savePath, startNow)
                torrentFileUri = null
            }
        )
    }
    // Receives this server's tasks, from which the dialog can build its choices.
    if (state.filterVisible && detailServer != null) {
        DownloadFilterDialog(
            state = state,
            tasks = detailServer.tasks,
            onDismiss = onCloseFilter,
            onQueryChange = onQueryChange,
            onSetSort = onSetSort,
            onSetReverse = onSetReverse,
            onSetStatusFilter = onSetStatusFilter,
            onSetCategoryFilter = onSetCategoryFilter,
            onSetTagFilter = onSetTagFilter,
            onSetSavePathFilter = onSetSavePathFilter,
            onSetTrackerFilter = onSetTrackerFilter,
            onReset = onResetFilter
        )
    }
    // Needs no detail server and can open from any page state.
    if (state.cloudDialogVisible) {
        CloudDownloaderManagerDialog(
            configs = state.cloudConfigs,
            selectedIds = state.cloudSelectedIds,
            isLoading = state.cloudLoading,
            onDismiss = onCloseCloudDownloaderManager,
            onToggleSelection = onToggleCloudDownloaderSelection,
            onDownload = onDownloadSelectedCloudDownloaders,
            onDelete = onDeleteSelectedCloudDownloaders
        )
    }
}

/**
 * Draws one equal-width tile per ResourceSubPage constant, in declaration order, highlighting the
 * one equal to page. Clicking any tile, including the selected one, calls onSelectPage with that
 * constant; the caller decides what a repeat selection does.
 */
@Composable
private fun ResourceSubPageTabs(
    page: ResourceSubPage,
    onSelectPage: (ResourceSubPage) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Iterating values() means a new enum constant adds a tab by itself, with the cloud icon
        // unless it is SITE.
        ResourceSubPage.values().forEach { item ->
            val selected = item == page
            // clip uses the same shape as the Surface and comes before tvClickable, so drawing
            // done by the clickable stays inside the rounded corners.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .tvClickable { onSelectPage(item) },
                shape = RoundedCornerShape(14.dp),
                color = if (selected) HDSkyCyan.copy(alpha = 0.18f) else HDSkyPanelSoft,
                border = BorderStroke(1.dp, if (selected) HDSkyCyan else HDSkyLine)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 11.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = if (item == ResourceSubPage.SITE) {
                            Icons.Filled.LibraryBooks
                        } else {
                            Icons.Filled.CloudDownload
                        },
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (selected) HDSkyCyan else HDSkyMuted
                    )
                    Spacer(Modifier.width(7.dp))
                    // The text colour follows the same selected rule as the icon tint and border.
                    Text(item.label, color = if (selected) HDSkyText else HDSkyMuted)
                }
            }
        }
    }
}

/*
 * Renders a torrent browsing screen for one site: a scrollable list with a header, search,
 * categories and paging, with login, detail, push, batch-push and result dialogs layered over it.
 * All data arrives as one SiteResourcesUiState and every user action leaves through a callback.
 * The screen itself holds only which push dialogs are open and a snackbar host. LaunchedEffects
 * react to state changes: one-shot messages and errors are shown as snackbars and then consumed,
 * and a push success closes dialogs, leaves selection mode and reloads. Back presses close the
 * detail first and then leave selection mode, unless a push dialog is open.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.showAppSnackbar
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SiteResourcesScreen(
    state: SiteResourcesUiState,
    servers: List<DownloaderServer>,
    topContent: @Composable () -> Unit,
    onEnsureLoaded: () -> Unit,
    onRefresh: () -> Unit,
    onQueryChange: (String) -> Unit,
    onClearSearch: () -> Unit,
    onSearch: () -> Unit,
    onSelectCategory: (Int) -> Unit,
    onSaveCategoryOrder: (List<Int>) -> Unit,
    onResetCategoryOrder: () -> Unit,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
    onResolvePoster: (SiteTorrent) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleGroupSelection: (List<Long>) -> Unit,
    onExitSelection: () -> Unit,
    onOpenDetail: (SiteTorrent) -> Unit,
    onCloseDetail: () -> Unit,
    onOpenLogin: () -> Unit,
    onCloseLogin: () -> Unit,
    onCompleteLogin: (String) -> Unit,
    onLogout: () -> Unit,
    onPush: (DownloaderServer, TorrentPushOptions) -> Unit,
    onPushBatch: (DownloaderServer, TorrentPushOptions) -> Unit,
    onConsumeMessage: () -> Unit,
    onConsumePushSuccess: () -> Unit,
    onConsumeError: () -> Unit
) {
    val snackbarHostState = remember { SnackbarHostState() }
    // Flag for the single-torrent push dialog, which is composed inside the selectedTorrent block,
    // so it is only visible while a detail is open.
    var pushDialogVisible by remember { mutableStateOf(false) }
    var batchPushDialogVisible by remember { mutableStateOf(false) }
    // Keeps only selected ids that are on the currently loaded items, so the FAB and batch dialog
    // can count fewer than the header, which uses selectedTorrentIds.size; with 3 ids selected and
    // 1 of them on this page, the header says 3 and the FAB says 1.
    val selectedTorrents = state.items.filter { it.id in state.selectedTorrentIds }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        onEnsureLoaded()
    }

    // onConsumeMessage runs only after showAppSnackbar returns; if a new message arrives first,
    // the key change cancels this run and restarts it with the new text.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHostState.showAppSnackbar(it)
            onConsumeMessage()
        }
    }

    // Only a non-null success acts: both push dialogs close, selection ends and the list reloads,
    // while the result dialog below stays until onConsumePushSuccess clears pushSuccess.
    LaunchedEffect(state.pushSuccess) {
        if (state.pushSuccess != null) {
            pushDialogVisible = false
            batchPushDialogVisible = false
            onExitSelection()
            onRefresh()
        }
    }
    // A batch push reports by message, not pushSuccess, and ends selection mode: its dialog closes with it.
    LaunchedEffect(state.selectionMode) {
        if (!state.selectionMode) batchPushDialogVisible = false
    }

    // While login is open, the error is left for the login dialog as externalError; loginVisible
    // is a key, so closing login re-runs this and a leftover error then goes to the snackbar.
    LaunchedEffect(state.error, state.loginVisible) {
        if (!state.loginVisible) {
            state.error?.let {
                snackbarHostState.showAppSnackbar(it)
                onConsumeError()
            }
        }
    }

    // Disabled while the push dialog is open so back reaches that dialog instead of closing the
    // detail underneath it.
    BackHandler(enabled = state.selectedTorrent != null && !pushDialogVisible) {
        onCloseDetail()
    }
    // Needs selectedTorrent == null, so it never competes with the detail handler above; back
    // closes the detail first and only then leaves selection mode.
    BackHandler(enabled = state.selectionMode && state.selectedTorrent == null && !batchPushDialogVisible) {
        onExitSelection()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        SiteResourcesScrollableContent(
            state = state,
            topContent = topContent,
            header = { compactHeader ->
                SiteResourcesHeader(
                    state = state,
                    expanded = !compactHeader,
                    onQueryChange = onQueryChange,
                    onClearSearch = onClearSearch,
                    onSearch = onSearch,
                    onRefresh = onRefresh,
                    onOpenLogin = onOpenLogin,
                    onLogout = onLogout,
                    onExitSelection = onExitSelection
                )
            },
            compactSearch = {
                SiteResourcesSearchBar(
                    state = state,
                    onQueryChange = onQueryChange,
                    onClearSearch = onClearSearch,
                    onSearch = onSearch,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            },
            onSelectCategory = onSelectCategory,
            onSaveCategoryOrder = onSaveCategoryOrder,
            onResetCategoryOrder = onResetCategoryOrder,
            onNextPage = onNextPage,
            onPreviousPage = onPreviousPage,
            onResolvePoster = onResolvePoster,
            onOpenDetail = onOpenDetail,
            onToggleSelection = onToggleSelection,
            onToggleGroupSelection = onToggleGroupSelection,
            onOpenLogin = onOpenLogin
        )
        // Shown only with at least one selected torrent on the loaded page; taps are ignored while
        // a push is running.
        if (state.selectionMode && selectedTorrents.isNotEmpty()) {
            FloatingActionButton(
                onClick = {
                    if (!state.pushing) {
                        batchPushDialogVisible = true
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 20.dp),
                containerColor = HDSkyCyan,
                contentColor = HDSkyBackground
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(horizontal = 8.dp)
                ) {
                    Icon(imageVector = Icons.Filled.CloudUpload, contentDescription = null)
                    // The label counts the filtered selectedTorrents, not every selected id.
                    Text(
                        text = "推送 ${selectedTorrents.size} 个",
                        color = HDSkyBackground,
                        fontSize = 12.sp
                    )
                }
            }
        }
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp)
        )
    }
    // Receives state.error directly, which is why the error effect above holds errors back while
    // this dialog is visible.
    if (state.loginVisible) {
        HDSkyLoginDialog(
            onDismiss = onCloseLogin,
            onComplete = onCompleteLogin,
            externalError = state.error,
            submitting = state.loginBusy
        )
    }
    // Composed on its own condition, so it can appear on top of an already open detail dialog.
    if (state.detailLoading) {
        LoadingDialog("正在读取资源详情…")
    }
    // The detail comes from state, and the push dialog is nested here, so closing the detail also
    // removes the push dialog. The pushDialogVisible flag is not reset, though.
    state.selectedTorrent?.let { detail ->
        TorrentDetailDialog(
            detail = detail,
            onDismiss = onCloseDetail,
            onPush = { pushDialogVisible = true }
        )
        if (pushDialogVisible) {
            TorrentPushDialog(
                detail = detail,
                servers = servers,
                pushing = state.pushing,
                onDismiss = { pushDialogVisible = false },
                onPush = onPush
            )
        }
    }
    // Dismissal is ignored while pushing, so the dialog cannot close mid-push; the FAB click is
    // likewise blocked while pushing, so a second push cannot start from there.
    if (batchPushDialogVisible) {
        BatchTorrentPushDialog(
            torrents = selectedTorrents,
            servers = servers,
            pushing = state.pushing,
            onDismiss = { if (!state.pushing) batchPushDialogVisible = false },
            onPush = onPushBatch
        )
    }
    // Composed last, so it is drawn above every other dialog here.
    state.pushSuccess?.let { success ->
        TorrentPushSuccessDialog(
            success = success,
            onDismiss = onConsumePushSuccess
        )
    }
}

@Composable
private fun LoadingDialog(message: String) {
    // An empty onDismissRequest means neither back nor an outside tap closes it; it disappears
    // only when the caller stops composing it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        text = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                Text(message, color = HDSkyText)
            }
        }
    )
}

/**
 * Title and state line (page, cache, selection), refresh, sign-in or sign-out, and the search
 * bar while the list is at its top.
 */
@Composable
private fun SiteResourcesHeader(
    state: SiteResourcesUiState,
    expanded: Boolean,
    onQueryChange: (String) -> Unit,
    onClearSearch: () -> Unit,
    onSearch: () -> Unit,
    onRefresh: () -> Unit,
    onOpenLogin: () -> Unit,
    onLogout: () -> Unit,
    onExitSelection: () -> Unit
) {
    // Order decides priority: no session beats loading, loading beats cache, and only a fresh load
    // shows the item count. cacheSavedAt is read as epoch milliseconds and formatted as month-day
    // and hour-minute in the default locale; the stale suffix is added only when cacheStale is
    // set.
    val status = when {
        !state.sessionAvailable -> "未登录 HDSKY"
        state.loading -> "正在加载…"
        state.fromCache -> "第 ${state.page} 页 · 缓存于 " +
            SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(state.cacheSavedAt)) +
            if (state.cacheStale) " · 正在更新" else ""
        else -> "第 ${state.page} 页 · ${state.items.size} 个资源"
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Title and status take the remaining width through weight(1f), so the action buttons keep
        // their natural size at the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                // In selection mode the title switches to the selected count and replaces the site
                // name.
                Text(
                    if (state.selectionMode) "已选 ${state.selectedTorrentIds.size} 个种子" else "HDSKY 站内资源",
                    color = HDSkyText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(status, color = HDSkyMuted, fontSize = 11.sp)
            }
            when {
                // Selection mode hides refresh and logout, so the only header action is leaving
                // selection.
                state.selectionMode -> TvTextButton(onClick = onExitSelection) { Text("取消选择") }
                state.sessionAvailable -> {
                    // Refresh is disabled while loading to avoid starting a second load over one
                    // in progress.
                    TvIconButton(onClick = onRefresh, enabled = !state.loading) {
                        Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = HDSkyCyan)
                    }
                    TvTextButton(onClick = onLogout) { Text("退出登录") }
                }
                else -> TvButton(onClick = onOpenLogin) { Text("登录") }
            }
        }
        // The search bar shows only when the header is expanded and a session exists; for a
        // compact header the screen passes the same bar as compactSearch instead.
        if (expanded && state.sessionAvailable) {
            SiteResourcesSearchBar(state, onQueryChange, onClearSearch, onSearch)
        }
    }
}

@Composable
private fun SiteResourcesSearchBar(
    state: SiteResourcesUiState,
    onQueryChange: (String) -> Unit,
    onClearSearch: () -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TvOutlinedTextField(
            value = state.query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("搜索种子标题") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = if (state.query.isNotEmpty()) {
                { TvIconButton(onClick = onClearSearch) { Icon(Icons.Filled.Close, contentDescription = "清除搜索") } }
            } else null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            singleLine = true
        )
        TvButton(onClick = onSearch, enabled = !state.loading) { Text("搜索") }
    }
}

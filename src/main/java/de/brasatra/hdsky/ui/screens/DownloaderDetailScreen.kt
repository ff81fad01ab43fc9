/*
 * Renders one downloader's task list with a multi-select mode and routes every user action to the
 * caller's callbacks, holding only UI state such as the selection, the open menu and any pending
 * dialog. Tasks are filtered first, and that filtered list drives the toolbar counts, the summary
 * bar and the list, while the delete dialog looks tasks up in the full server list. Tapping a task
 * either toggles its selection or opens its details, and a long press enters selection mode. Batch
 * actions read the selected ids and then clear the selection, while edit and delete wait for their
 * dialog's confirm before doing so. The tool sheet appears only when the details in state belong
 * to this server.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.model.TaskDeleteOptions
import de.brasatra.hdsky.ui.HDSkyMuted

// Detail screen of one downloader: toolbar, task list or empty message, and the
// dialogs and tool sheet for batch and single-task actions.
@Composable
fun DownloaderDetailScreen(
    server: DownloaderServer,
    state: DownloaderUiState,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onOpenAddTorrent: () -> Unit,
    onOpenFilter: () -> Unit,
    onControlTasks: (String, List<String>, DownloaderTaskAction) -> Unit,
    onEditTasks: (String, List<String>, DownloaderTaskEdit) -> Unit,
    onDeleteTasks: (String, List<String>, TaskDeleteOptions) -> Unit,
    onOpenTaskDetails: (String) -> Unit,
    onCloseTaskDetails: () -> Unit,
    onRefreshTaskDetails: () -> Unit,
    onSelectTaskDetailsTab: (QbTorrentDetailTab) -> Unit,
    onSetQbTorrentOption: (QbTorrentOption, Boolean) -> Unit,
    onQbInfoAction: (QbTorrentInfoCommand) -> Unit,
    onSetQbFilePriority: (List<Int>, Int) -> Unit,
    onAddQbTrackers: (String) -> Unit,
    onEditQbTracker: (String, String) -> Unit,
    onRemoveQbTracker: (String) -> Unit
) {
    // Recomputed on every recomposition from the server's tasks and the filter and sort state, so
    // the selection, counts and list below all follow the current filter.
    val tasks = filteredTasks(server.tasks, state)
    // Keyed on server.id, so switching to another server drops the selection mode and the selected
    // ids.
    var selectionMode by remember(server.id) { mutableStateOf(false) }
    var selectedIds by remember(server.id) { mutableStateOf(setOf<String>()) }
    // These are not keyed on the server, so an open menu or pending dialog is kept across a server
    // switch.
    var menuExpanded by remember { mutableStateOf(false) }
    var pendingDeleteIds by remember { mutableStateOf<List<String>?>(null) }
    var pendingEditKind by remember { mutableStateOf<DownloaderTaskEditKind?>(null) }

    // Only leaves selection mode; it does not close a pending delete or edit dialog, and each
    // dialog's confirm path calls it after clearing its own pending value.
    fun clearSelection() {
        selectionMode = false
        selectedIds = emptySet()
        menuExpanded = false
    }

    // Counts only selected tasks that pass the filter, while the batch actions below send the
    // whole selectedIds set.
    val selected = tasks.filter { it.id in selectedIds }
    // The isNotEmpty check is needed because all() on an empty list is true, so an empty filtered
    // list would otherwise read as fully selected.
    val allSelected = tasks.isNotEmpty() && tasks.all { it.id in selectedIds }
    // Back is intercepted only in selection mode, where it leaves the mode instead of closing the
    // screen.
    BackHandler(enabled = selectionMode) {
        clearSelection()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (selectionMode) {
            // Start, pause, reannounce and recheck fire at once and reset the selection. Edit and
            // delete only record a pending dialog and close the menu, so the selection stays alive
            // until that dialog is confirmed.
            SelectionToolbar(
                selectedCount = selected.size,
                uploadSpeed = server.stats.uploadSpeed,
                downloadSpeed = server.stats.downloadSpeed,
                menuExpanded = menuExpanded,
                onClose = ::clearSelection,
                onMenuChange = { menuExpanded = it },
                onStart = { onControlTasks(server.id, selectedIds.toList(), DownloaderTaskAction.START); clearSelection() },
                onPause = { onControlTasks(server.id, selectedIds.toList(), DownloaderTaskAction.PAUSE); clearSelection() },
                onReannounce = { onControlTasks(server.id, selectedIds.toList(), DownloaderTaskAction.REANNOUNCE); clearSelection() },
                onRecheck = { onControlTasks(server.id, selectedIds.toList(), DownloaderTaskAction.RECHECK); clearSelection() },
                onEdit = { kind -> pendingEditKind = kind; menuExpanded = false },
                onDelete = { pendingDeleteIds = selectedIds.toList(); menuExpanded = false }
            )
        } else {
            // Outside selection mode, back calls onClose directly, because the BackHandler above
            // is disabled.
            NormalDetailToolbar(
                uploadSpeed = server.stats.uploadSpeed,
                downloadSpeed = server.stats.downloadSpeed,
                refreshing = state.refreshing,
                onBack = onClose,
                onRefresh = onRefresh,
                onOpenFilter = onOpenFilter,
                onOpenAddTorrent = onOpenAddTorrent
            )
        }
        // Toggle-all always enters selection mode and replaces the set. If all visible tasks are
        // selected it empties the set, otherwise it selects every visible id, which drops any ids
        // hidden by the filter.
        SelectionSummaryBar(
            tasks = tasks,
            selectedTasks = selected,
            selectedCount = selected.size,
            selectionMode = selectionMode,
            allSelected = allSelected,
            sort = state.sort,
            reverse = state.reverse,
            onToggleAll = { selectionMode = true; selectedIds = if (allSelected) emptySet() else tasks.map { it.id }.toSet() }
        )
        // The message tells a server with no tasks apart from one whose tasks were all removed by
        // the filter.
        if (tasks.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (server.tasks.isEmpty()) "暂无下载任务" else "没有符合筛选条件的任务",
                    color = HDSkyMuted
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Prefixing the server id keeps item keys unique per server, so list item state is
                // not reused when another server's tasks are shown.
                items(tasks, key = { task -> "${server.id}:${task.id}" }) { task ->
                    DownloaderTaskItem(
                        task = task,
                        selectionMode = selectionMode,
                        selected = task.id in selectedIds,
                        onClick = {
                            if (selectionMode) {
                                // Removing the last selected id leaves selection mode on with an
                                // empty set.
                                selectedIds = if (task.id in selectedIds) selectedIds - task.id else selectedIds + task.id
                            } else {
                                // Outside selection mode a tap opens the details sheet for that
                                // task instead of selecting it.
                                onOpenTaskDetails(task.id)
                            }
                        },
                        onLongClick = {
                            selectionMode = true
                            selectedIds = selectedIds + task.id
                        },
                        onControl = { action -> onControlTasks(server.id, listOf(task.id), action) },
                        onDelete = { pendingDeleteIds = listOf(task.id) }
                    )
                }
            }
        }
    }
    // The ids are captured when the dialog opens and the tasks are looked up in the unfiltered
    // server list. Confirming also clears the selection, even when the delete came from a single
    // item.
    pendingDeleteIds?.let { deleteIds ->
        DeleteTasksDialog(
            tasks = server.tasks.filter { it.id in deleteIds },
            onDismiss = { pendingDeleteIds = null },
            onConfirm = { options ->
                onDeleteTasks(server.id, deleteIds, options)
                pendingDeleteIds = null
                clearSelection()
            }
        )
    }
    // selectedIds is read at confirm time, not when the dialog opened.
    pendingEditKind?.let { editKind ->
        TaskEditDialog(
            kind = editKind,
            defaultSavePath = server.defaultSavePath,
            onDismiss = { pendingEditKind = null },
            onConfirm = { edit ->
                onEditTasks(server.id, selectedIds.toList(), edit)
                pendingEditKind = null
                clearSelection()
            }
        )
    }
    // If details is null, its serverId is null and never equals server.id, so the sheet stays
    // hidden. Details loaded for another server are hidden the same way.
    val details = state.taskDetails.takeIf { it?.serverId == server.id }
    if (details != null) {
        // The sheet's task actions target only the open task and then reload its details so the
        // sheet shows the new state.
        QbTorrentToolSheet(
            state = details,
            onDismiss = onCloseTaskDetails,
            onRefresh = onRefreshTaskDetails,
            onSelectTab = onSelectTaskDetailsTab,
            onSetOption = onSetQbTorrentOption,
            onInfoAction = onQbInfoAction,
            onSetFilePriority = onSetQbFilePriority,
            onAddTracker = onAddQbTrackers,
            onEditTracker = onEditQbTracker,
            onRemoveTracker = onRemoveQbTracker,
            onTaskAction = { action -> onControlTasks(server.id, listOf(details.taskId), action); onRefreshTaskDetails() }
        )
    }
}

/*
 * Draws one download task row in a lazy list and wires its gestures to shared state. Each index is
 * turned into a SwipeTaskRow whose handlers are small action objects built here. Tap and long
 * press share the selection-mode and selected-id state with this content. The pause toggle goes
 * through the control callback for this server, and delete only records the pending id.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderTaskAction

class DownloaderDetailItemContent(
    private val items: List<DownloadTask>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val onOpenTaskDetails: (String) -> Unit,
    private val pendingDeleteIds: MutableState<List<String>>,
    private val onControlTasks: (String, List<String>, DownloaderTaskAction) -> Unit,
    private val server: DownloaderServer,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or the list lookup throws.
        val task = items[index]
        // Reading both state values during composition makes the row recompose when selection mode
        // or the selected set changes.
        val inSelectionMode = selectionMode.value
        val selected = selectedIds.value.contains(task.id)

        SwipeTaskRow(
            task = task,
            selectionMode = inSelectionMode,
            selected = selected,
            onClick = TaskTapAction(
                task = task,
                onOpenTaskDetails = onOpenTaskDetails,
                selectionMode = selectionMode,
                selectedIds = selectedIds
            ),
            onLongClick = TaskToggleAction(task, selectionMode, selectedIds),
            onTogglePause = TaskControlAction(onControlTasks, server, task),
            onDelete = TaskDeleteRequest(task, pendingDeleteIds)
        )
    }
}

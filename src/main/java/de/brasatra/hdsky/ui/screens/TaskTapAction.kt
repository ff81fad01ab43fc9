/*
 * Handles a tap on a task row, with the result depending on the current selection mode.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.DownloadTask

internal class TaskTapAction(
    private val task: DownloadTask,
    private val onOpenTaskDetails: (String) -> Unit,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // In selection mode a tap changes selection instead of navigating. Outside it, the tap
        // opens the task's details by id.
        if (selectionMode.value) {
            toggleSelection(selectionMode, selectedIds, task.id)
        } else {
            onOpenTaskDetails(task.id)
        }
    }
}

/*
 * Handles a long press on a task row by always passing the task id to toggleSelection, whether or
 * not selection mode is active.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.DownloadTask

internal class TaskToggleAction(
    private val task: DownloadTask,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        toggleSelection(selectionMode, selectedIds, task.id)
    }
}

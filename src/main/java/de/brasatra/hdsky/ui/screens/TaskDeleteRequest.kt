/*
 * Marks one task as pending deletion without deleting anything itself.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.DownloadTask

internal class TaskDeleteRequest(
    private val task: DownloadTask,
    private val pendingDeleteIds: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // This replaces the whole list rather than appending, so only this task's id is pending
        // afterwards.
        pendingDeleteIds.value = listOf(task.id)
    }
}

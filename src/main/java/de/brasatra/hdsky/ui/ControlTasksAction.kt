/*
 * A three-argument callback that passes the hash, the id list and the task action to controlTasks
 * unchanged and in order.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.DownloaderTaskAction

internal class ControlTasksAction(private val viewModel: DownloaderViewModel) : (String, List<String>, DownloaderTaskAction) -> Unit {
    override fun invoke(hash: String, ids: List<String>, action: DownloaderTaskAction) {
        viewModel.controlTasks(hash, ids, action)
    }
}

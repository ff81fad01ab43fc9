/*
 * A three-argument callback that passes the hash, the id list and the edit values to editTasks
 * unchanged and in order.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.DownloaderTaskEdit

internal class EditTasksAction(private val viewModel: DownloaderViewModel) : (String, List<String>, DownloaderTaskEdit) -> Unit {
    override fun invoke(hash: String, ids: List<String>, edit: DownloaderTaskEdit) {
        viewModel.editTasks(hash, ids, edit)
    }
}

/*
 * A three-argument callback that passes the hash, the id list and the delete options to
 * deleteTasks unchanged and in order.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.TaskDeleteOptions

internal class DeleteTasksAction(private val viewModel: DownloaderViewModel) : (String, List<String>, TaskDeleteOptions) -> Unit {
    override fun invoke(hash: String, ids: List<String>, options: TaskDeleteOptions) {
        viewModel.deleteTasks(hash, ids, options)
    }
}

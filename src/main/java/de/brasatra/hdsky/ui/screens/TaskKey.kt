/*
 * Builds a list key from server id and task id, so server "a" with task "7" gives "a:7".
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloaderServer

internal class TaskKey(
    private val server: DownloaderServer,
) : (DownloadTask) -> String {
    override fun invoke(task: DownloadTask) = "${server.id}:${task.id}"
}

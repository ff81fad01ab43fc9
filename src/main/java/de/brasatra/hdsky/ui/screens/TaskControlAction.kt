/*
 * Turns a swipe on one task into a single start or pause command for its server. The command
 * carries the server id and a one-element list holding this task's id.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderTaskAction

internal class TaskControlAction(
    private val onControlTasks: (String, List<String>, DownloaderTaskAction) -> Unit,
    private val server: DownloaderServer,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() = onControlTasks(
        server.id,
        listOf(task.id),
        if (task.status == DownloadTaskStatus.PAUSED) {
            DownloaderTaskAction.START
        } else {
            DownloaderTaskAction.PAUSE
        }
    )
}

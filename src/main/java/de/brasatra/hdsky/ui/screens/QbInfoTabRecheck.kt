/*
 * Action callback that sends DownloaderTaskAction.RECHECK through the given onTaskAction handler.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloaderTaskAction

private class QbInfoTabRecheck(private val onTaskAction: (DownloaderTaskAction) -> Unit) : () -> Unit {
    override fun invoke() {
        onTaskAction(DownloaderTaskAction.RECHECK)
    }
}

/*
 * Action callback that sends DownloaderTaskAction.REANNOUNCE through the given onTaskAction
 * handler.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloaderTaskAction

private class QbInfoTabReannounce(private val onTaskAction: (DownloaderTaskAction) -> Unit) : () -> Unit {
    override fun invoke() {
        onTaskAction(DownloaderTaskAction.REANNOUNCE)
    }
}

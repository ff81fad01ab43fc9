/*
 * No-argument button callback that always sends the reannounce action to the task action callback
 * it wraps.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloaderTaskAction

private class ReannounceAction(private val onTaskAction: (DownloaderTaskAction) -> Unit) : () -> Unit {
    override fun invoke() {
        onTaskAction(DownloaderTaskAction.REANNOUNCE)
    }
}

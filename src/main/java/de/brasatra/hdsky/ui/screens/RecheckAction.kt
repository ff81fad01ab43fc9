/*
 * No-argument button callback that always sends the recheck action to the task action callback it
 * wraps.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloaderTaskAction

private class RecheckAction(private val onTaskAction: (DownloaderTaskAction) -> Unit) : () -> Unit {
    override fun invoke() {
        onTaskAction(DownloaderTaskAction.RECHECK)
    }
}

/*
 * Notifies the details controller of backgrounding, then cancels resume syncing, in that order.
 */
package de.brasatra.hdsky.ui

internal class PlaybackBackgroundStop(private val model: EmbyViewModel) : () -> Unit {
    override fun invoke() {
        model.detailsController.onBackgrounded()
        model.resumeSyncController.cancel()
    }
}

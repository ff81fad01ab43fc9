/*
 * Triggers a resume sync on the view model's controller, always with true.
 */
package de.brasatra.hdsky.ui

internal class PlaybackSyncStart(private val model: EmbyViewModel) : () -> Unit {
    override fun invoke() {
        model.resumeSyncController.sync(true)
    }
}

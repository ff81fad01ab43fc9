/*
 * A callback that passes the given tracker URL unchanged to removeQbTracker on the view model.
 */
package de.brasatra.hdsky.ui

internal class RemoveQbTrackerAction(private val viewModel: DownloaderViewModel) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.removeQbTracker(url)
    }
}

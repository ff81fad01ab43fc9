/*
 * Wraps the view model so a string callback passes tracker text unchanged to addQbTrackers.
 */
package de.brasatra.hdsky.ui

internal class AddQbTrackersAction(private val viewModel: DownloaderViewModel) : (String) -> Unit {
    override fun invoke(trackers: String) {
        viewModel.addQbTrackers(trackers)
    }
}

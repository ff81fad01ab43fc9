/*
 * A two-string callback that passes the old and new tracker URLs, in that order, to editQbTracker.
 */
package de.brasatra.hdsky.ui

internal class EditQbTrackerAction(private val viewModel: DownloaderViewModel) : (String, String) -> Unit {
    override fun invoke(oldUrl: String, newUrl: String) {
        viewModel.editQbTracker(oldUrl, newUrl)
    }
}

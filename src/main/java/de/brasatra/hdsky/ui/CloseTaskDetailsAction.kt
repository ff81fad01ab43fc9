/*
 * A no-argument callback that sends every call to closeTaskDetails on the view model.
 */
package de.brasatra.hdsky.ui

internal class CloseTaskDetailsAction(private val viewModel: DownloaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeTaskDetails()
    }
}

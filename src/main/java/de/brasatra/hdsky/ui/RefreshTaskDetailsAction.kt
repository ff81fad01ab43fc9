/*
 * A no-argument callback that calls refreshTaskDetails on the held view model each time it runs.
 */
package de.brasatra.hdsky.ui

internal class RefreshTaskDetailsAction(private val viewModel: DownloaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshTaskDetails()
    }
}

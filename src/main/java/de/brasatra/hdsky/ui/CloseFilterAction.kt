/*
 * A no-argument callback that calls closeFilter on the held view model each time it runs.
 */
package de.brasatra.hdsky.ui

internal class CloseFilterAction(private val viewModel: DownloaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeFilter()
    }
}

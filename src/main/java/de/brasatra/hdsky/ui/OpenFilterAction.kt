/*
 * A no-argument callback that calls openFilter on the held view model each time it runs.
 */
package de.brasatra.hdsky.ui

internal class OpenFilterAction(private val viewModel: DownloaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openFilter()
    }
}

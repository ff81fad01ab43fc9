/*
 * A no-argument callback that calls closeAddTorrent on the held view model each time it runs.
 */
package de.brasatra.hdsky.ui

internal class CloseAddTorrentAction(private val viewModel: DownloaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeAddTorrent()
    }
}

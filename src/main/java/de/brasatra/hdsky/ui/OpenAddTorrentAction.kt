/*
 * A no-argument callback that calls openAddTorrent on the held view model each time it runs.
 */
package de.brasatra.hdsky.ui

internal class OpenAddTorrentAction(private val viewModel: DownloaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openAddTorrent()
    }
}

/*
 * A callback that takes a QbTorrentInfoCommand and hands it straight to performQbInfoAction on the
 * downloader view model.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.QbTorrentInfoCommand

internal class PerformQbInfoAction(private val viewModel: DownloaderViewModel) : (QbTorrentInfoCommand) -> Unit {
    override fun invoke(command: QbTorrentInfoCommand) {
        viewModel.performQbInfoAction(command)
    }
}

/*
 * A callback that passes a QbTorrentOption and its enabled flag to setQbTorrentOption on the
 * downloader view model.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.QbTorrentOption

internal class SetQbTorrentOptionAction(private val viewModel: DownloaderViewModel) : (QbTorrentOption, Boolean) -> Unit {
    override fun invoke(option: QbTorrentOption, enabled: Boolean) {
        viewModel.setQbTorrentOption(option, enabled)
    }
}

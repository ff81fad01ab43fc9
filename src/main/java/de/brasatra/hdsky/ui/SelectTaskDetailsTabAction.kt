/*
 * A callback that passes the chosen QbTorrentDetailTab to selectTaskDetailsTab and keeps no state
 * of its own.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.QbTorrentDetailTab

internal class SelectTaskDetailsTabAction(private val viewModel: DownloaderViewModel) : (QbTorrentDetailTab) -> Unit {
    override fun invoke(tab: QbTorrentDetailTab) {
        viewModel.selectTaskDetailsTab(tab)
    }
}

/*
 * Wraps a view model so its task-detail loader can be passed as a three-argument function value,
 * forwarding each call unchanged.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.QbTorrentDetailTab

private class LoadTaskDetailsReference(private val viewModel: DownloaderViewModel) : (String, String, QbTorrentDetailTab) -> Unit {
    override fun invoke(indexerId: String, hash: String, tab: QbTorrentDetailTab) {
        viewModel.loadTaskDetails(indexerId, hash, tab)
    }
}

package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.DownloadSort

/**
 * A callback that passes the chosen DownloadSort value unchanged to setSort on the downloader view
 * model.
 */
internal class SetSortAction(private val viewModel: DownloaderViewModel) : (DownloadSort) -> Unit {
    override fun invoke(sort: DownloadSort) {
        viewModel.setSort(sort)
    }
}

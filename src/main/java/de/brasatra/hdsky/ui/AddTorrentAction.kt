/*
 * A four-argument callback that passes the source, the nullable uri, the save path and the paused
 * flag to addTorrent in that order.
 */
package de.brasatra.hdsky.ui

import android.net.Uri

internal class AddTorrentAction(private val viewModel: DownloaderViewModel) : (String, Uri?, String, Boolean) -> Unit {
    override fun invoke(source: String, uri: Uri?, savePath: String, paused: Boolean) {
        viewModel.addTorrent(source, uri, savePath, paused)
    }
}

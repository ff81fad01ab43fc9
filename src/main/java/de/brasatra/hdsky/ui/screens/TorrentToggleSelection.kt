/*
 * Click callback that toggles the selection of one torrent by passing its ID to the given handler.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.SiteTorrent

private class TorrentToggleSelection(
    private val onToggleSelection: (Long) -> Unit,
    private val torrent: SiteTorrent
) : () -> Unit {
    override fun invoke() {
        onToggleSelection(torrent.id)
    }
}

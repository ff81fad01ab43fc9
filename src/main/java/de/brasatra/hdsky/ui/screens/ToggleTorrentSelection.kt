/*
 * Passes the bound torrent's id to onToggleSelection, and leaves the flip itself to that callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.SiteTorrent

@Suppress("FunctionName0")
private class ToggleTorrentSelection(
    private val onToggleSelection: (Long) -> Unit,
    private val torrent: SiteTorrent,
) : () -> Unit {
    override fun invoke() {
        onToggleSelection(torrent.id)
    }
}

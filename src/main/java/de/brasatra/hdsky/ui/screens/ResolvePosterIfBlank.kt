/*
 * Calls onResolvePoster only when the torrent's poster URL is empty or only whitespace.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.SiteTorrent

private suspend fun resolvePosterIfBlank(
    torrent: SiteTorrent,
    onResolvePoster: (SiteTorrent) -> Unit,
) {
    if (torrent.posterUrl.isBlank()) {
        onResolvePoster(torrent)
    }
}

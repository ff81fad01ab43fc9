/*
 * Maps a torrent to the string form of its id, for use as a key.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.SiteTorrent

private object TorrentKeySelector : (SiteTorrent) -> CharSequence {
    override fun invoke(torrent: SiteTorrent): CharSequence = torrent.id.toString()
}

/*
 * Click callback that collects the ID of every torrent in the group when clicked and passes the
 * list to the selection toggle.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.SiteTorrentGroup

private class GroupToggleSelection(
    private val onToggleGroupSelection: (List<Long>) -> Unit,
    private val group: SiteTorrentGroup
) : () -> Unit {
    override fun invoke() {
        onToggleGroupSelection(group.torrents.map { it.id })
    }
}

/*
 * Group click callback that, when selecting, toggles every torrent in the group and otherwise
 * hands expansion to the caller's callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.SiteTorrentGroup

private class GroupClickAction(
    private val selectionMode: Boolean,
    private val onToggleGroupSelection: (List<Long>) -> Unit,
    private val group: SiteTorrentGroup,
    private val onToggleExpanded: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The torrent IDs are mapped again on each click rather than stored up front.
        if (selectionMode) onToggleGroupSelection(group.torrents.map { it.id })
        else onToggleExpanded()
    }
}

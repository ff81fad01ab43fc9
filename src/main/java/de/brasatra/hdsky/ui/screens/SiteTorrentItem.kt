/*
 * Renders one entry of the torrent list from a SiteTorrentGroup: a grouped entry becomes an
 * expandable SiteTorrentGroupCard, and a single one becomes a TorrentCard. Selection state comes
 * from SiteResourcesUiState. Expansion is kept as a set of group keys shared through MutableState,
 * so toggling a group replaces that set and recomposes whatever reads it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.SiteTorrentGroup

private class SiteTorrentItem(
    private val group: SiteTorrentGroup,
    private val state: SiteResourcesUiState,
    private val onOpenDetail: (SiteTorrent) -> Unit,
    private val onToggleSelection: (Long) -> Unit,
    private val onToggleGroupSelection: (List<Long>) -> Unit,
    private val onResolvePoster: (SiteTorrent) -> Unit,
    private val expandedGroupKeys: MutableState<Set<String>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        if (group.isGrouped) {
            SiteTorrentGroupCard(
                group = group,
                expanded = group.key in expandedGroupKeys.value,
                selectionMode = state.selectionMode,
                selectedTorrentIds = state.selectedTorrentIds,
                onToggleExpanded = {
                    expandedGroupKeys.value = if (group.key in expandedGroupKeys.value) {
                        // If the key is present, removing it collapses the group; for example, {a,
                        // b} minus a gives {b}.
                        expandedGroupKeys.value - group.key
                    } else {
                        expandedGroupKeys.value + group.key
                    }
                },
                onOpen = onOpenDetail,
                onToggleSelection = onToggleSelection,
                onToggleGroupSelection = onToggleGroupSelection,
                onResolvePoster = onResolvePoster,
            )
        } else {
            // single() throws unless the ungrouped entry holds exactly one torrent.
            val torrent = group.torrents.single()
            // Resolve the poster again whenever the torrent or its poster URL changes.
            LaunchedEffect(torrent.id, torrent.posterUrl) {
                onResolvePoster(torrent)
            }
            // Selection is checked by id against selectedTorrentIds, and the card's toggle is
            // bound to this torrent's id.
            TorrentCard(
                torrent = torrent,
                selectionMode = state.selectionMode,
                selected = torrent.id in state.selectedTorrentIds,
                onOpen = onOpenDetail,
                onToggleSelection = { onToggleSelection(torrent.id) },
            )
        }
    }
}

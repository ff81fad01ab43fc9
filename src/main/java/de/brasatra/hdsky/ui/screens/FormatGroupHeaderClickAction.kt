/*
 * Header click callback that, in selection mode, passes the group's torrent IDs to the selection
 * toggle and otherwise inverts the expanded state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class FormatGroupHeaderClickAction(
    private val selectionMode: Boolean,
    private val onToggleGroupSelection: (List<Long>) -> Unit,
    private val torrentIds: List<Long>,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The toggle reads the current value before writing the new one, so two clicks bring back
        // the original state.
        if (selectionMode) onToggleGroupSelection(torrentIds)
        else expanded.value = !expanded.value
    }
}

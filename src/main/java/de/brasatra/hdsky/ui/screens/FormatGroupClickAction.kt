/*
 * Click callback that toggles the selection of the group's torrent IDs in selection mode, and
 * otherwise flips the expansion flag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class FormatGroupClickAction(
    private val selectionMode: Boolean,
    private val onToggleGroupSelection: (List<Long>) -> Unit,
    private val torrentIds: List<Long>,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Selection mode takes priority, and expansion is left untouched while selecting.
        if (selectionMode) onToggleGroupSelection(torrentIds)
        else expanded.value = !expanded.value
    }
}

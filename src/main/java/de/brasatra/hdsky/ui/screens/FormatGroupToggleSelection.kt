/*
 * Click callback that always passes its whole list of torrent IDs to the group selection toggle.
 */
package de.brasatra.hdsky.ui.screens

private class FormatGroupToggleSelection(
    private val onToggleGroupSelection: (List<Long>) -> Unit,
    private val torrentIds: List<Long>
) : () -> Unit {
    override fun invoke() {
        onToggleGroupSelection(torrentIds)
    }
}

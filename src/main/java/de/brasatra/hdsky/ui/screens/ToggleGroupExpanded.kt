/*
 * Adds or removes the group's key in the set of expanded group keys, which toggles only that
 * group.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.SiteTorrentGroup

@Suppress("FunctionName0")
private class ToggleGroupExpanded(
    private val group: SiteTorrentGroup,
    private val expandedGroupKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned rather than changed in place, so the state write registers.
        expandedGroupKeys.value = if (group.key in expandedGroupKeys.value) {
            expandedGroupKeys.value - group.key
        } else {
            expandedGroupKeys.value + group.key
        }
    }
}

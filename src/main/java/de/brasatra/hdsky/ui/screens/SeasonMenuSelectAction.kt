/*
 * Click action for a season menu entry: it closes the menu, then reports the id of the first
 * season in the entry's grouped list.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.EmbySeason

private class SeasonMenuSelectAction(
    private val onSelectSeason: (String) -> Unit,
    private val entry: Map.Entry<Int, List<EmbySeason>>,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        // first() throws if the entry's season list is empty.
        onSelectSeason(entry.value.first().id)
    }
}

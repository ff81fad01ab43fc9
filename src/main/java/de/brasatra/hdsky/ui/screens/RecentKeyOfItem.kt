/*
 * Turns a per-entry key function into the index-based key lambda lazy lists call, reading each
 * entry from the captured list.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyHistoryEntry

internal class RecentKeyOfItem(
    private val key: (EmbyHistoryEntry) -> Any,
    private val items: List<EmbyHistoryEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

/*
 * Keys a recent entry by its item's media focus key, prefixed with "recent-".
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.mediaFocusKey
import de.brasatra.hdsky.model.EmbyHistoryEntry

internal object RecentEntryKey : (EmbyHistoryEntry) -> String {
    override fun invoke(entry: EmbyHistoryEntry): String = "recent-${mediaFocusKey(entry.item)}"
}

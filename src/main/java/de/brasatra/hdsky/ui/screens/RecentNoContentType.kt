/*
 * Gives every history entry a null content type, so all recent cards share one type.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyHistoryEntry

internal object RecentNoContentType : (EmbyHistoryEntry) -> Nothing? {
    override fun invoke(entry: EmbyHistoryEntry) = null
}

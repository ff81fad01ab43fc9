/*
 * Binds a history entry to the resume callback, giving a no-argument function that resumes its
 * item.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem

internal class ResumeItemAction(
    private val onResumeItem: (EmbyMediaItem) -> Unit,
    private val entry: EmbyHistoryEntry,
) : () -> Unit {
    override fun invoke() {
        onResumeItem(entry.item)
    }
}

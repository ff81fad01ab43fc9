package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Resumes the entry's item where it stopped, through the screen's resume callback.
 */
internal class ResumeRecentAction(
    private val onResumeItem: (EmbyMediaItem) -> Unit,
    private val entry: EmbyHistoryEntry,
) : () -> Unit {
    override fun invoke() {
        onResumeItem(entry.item)
    }
}

/*
 * Passes resume history entries for a session to the hybrid view's repository for binding.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbySession

internal suspend fun EmbyViewModel.bindResumeEntries(
    session: EmbySession,
    entries: List<EmbyHistoryEntry>,
) = hybrid.repository.bindResume(session, entries)

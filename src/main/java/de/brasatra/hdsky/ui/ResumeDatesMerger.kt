/*
 * Wraps a resume-dates merger as a suspending function, so callers can merge a session's history
 * entries without holding the merger.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbySession

internal class ResumeDatesMerger(private val dates: TvResumeDates) :
    suspend (EmbySession, List<EmbyHistoryEntry>) -> List<EmbyHistoryEntry> {
    /**
     * The result is whatever list the merger returns.
     */
    override suspend fun invoke(
        session: EmbySession,
        entries: List<EmbyHistoryEntry>,
    ): List<EmbyHistoryEntry> = dates.merge(session, entries)
}

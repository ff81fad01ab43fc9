/*
 * Fetches results and hands them, with the term and history, to prepareEmbySearch.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyPerson
import de.brasatra.hdsky.model.EmbySession

suspend fun EmbyViewModel.runSearch(
    person: EmbyPerson?,
    activeSession: EmbySession,
    term: String,
    searchHistory: List<String>
) {
    // A non-null person takes precedence, so the term then plays no part in the fetch.
    val list = if (person != null) api.actorItems(activeSession, person.id) else api.search(activeSession, term)
    prepareEmbySearch(_state, list, term, searchHistory) {
        session == activeSession
    }
}

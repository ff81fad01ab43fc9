/*
 * Builds four hero categories, each a list of titles and each title a list of its versions, newest
 * first.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.groupMediaVersions
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

internal suspend fun heroCategories(
    state: EmbyUiState,
    hiddenSources: List<EmbyLibrarySection>,
): List<List<List<EmbyMediaItem>>> {
    // A section counts only if its library name contains both 纯净 and the keyword; hidden sources
    // are searched too, and grouping runs before sorting, so titles are ordered by the dateCreated
    // of the grouped items.
    fun category(keyword: String) = groupMediaVersions(state.librarySections
        .plus(hiddenSources)
        .filter { "纯净" in it.library.name && keyword in it.library.name }
        .flatMap { it.items })
        // Heroes show versions newest-first.
        .sortedWith(DateCreatedDescendingA<EmbyMediaItem>())
        .map { item ->
            rawMediaVersions(item).sortedWith(DateCreatedDescendingB<EmbyMediaItem>())
        }

    // The result order follows these four keywords; a keyword with no matching section yields an
    // empty list.
    return listOf(
        category("国语剧"),
        category("欧美剧"),
        category("日韩剧"),
        category("动漫"),
    )
}

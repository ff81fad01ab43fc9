/*
 * Combines the library settings loaded for an owner with freshly fetched sections. It keeps only
 * visible libraries, in the order of the settings. Items that were seen before get their favorite,
 * played and personal-state-known values back, matched by item id. It returns the settings, the
 * visible libraries and the prepared sections together.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

internal suspend fun TvHybridController.publishPrepared(
    owner: EmbySession,
    sections: List<EmbyLibrarySection>,
    oldItems: Map<String, EmbyMediaItem>
): Triple<List<EmbyLibrarySetting>, List<EmbyLibrary>, List<EmbyLibrarySection>> {
    val settings = settings.load(owner, sections.map { it.library })
    val sectionMap = sections.associateBy { it.library.id }
    val visibleLibraries = settings.filter { it.visible }.map { it.library }
    // getValue throws if a visible library's id has no matching section in sections.
    val preparedSections = visibleLibraries.map { library ->
        sectionMap.getValue(library.id).let { section ->
            val itemsWithState = section.items.map { item ->
                val old = oldItems[item.id]
                // Items with no earlier entry keep the values that came with the new section.
                if (old == null) item else item.copy(isFavorite = old.isFavorite, isPlayed = old.isPlayed, personalStateKnown = old.personalStateKnown)
            }
            section.copy(items = itemsWithState)
        }
    }
    return Triple(settings, visibleLibraries, preparedSections)
}

/*
 * Holds one cached set of library lists, per-key navigation items and favorites, together with a
 * millisecond update time.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Every field has a default, so EmbyMediaLibraryCacheSnapshot() is an empty snapshot with
 * updatedAtMs 0.
 */
data class EmbyMediaLibraryCacheSnapshot(
    val libraries: List<EmbyLibrary> = emptyList(),
    val librarySettings: List<EmbyLibrarySetting> = emptyList(),
    val librarySections: List<EmbyLibrarySection> = emptyList(),
    val navigationItems: Map<String, List<EmbyMediaItem>> = emptyMap(),
    val favoriteItems: List<EmbyMediaItem> = emptyList(),
    val updatedAtMs: Long = 0L,
)

/*
 * Holds music home data: libraries plus recent and updated items, empty by default.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem

data class EmbyMusicHome(
    val libraries: List<EmbyLibrary> = emptyList(),
    val recentItems: List<EmbyMediaItem> = emptyList(),
    val updatedItems: List<EmbyMediaItem> = emptyList()
)

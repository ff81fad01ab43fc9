package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason

/**
 * An empty versions list throws unless presentation is passed explicitly.
 */
data class TvHybridDetails(val versions: List<EmbyMediaItem>, val seasons: List<EmbySeason>, val presentation: EmbyMediaItem = versions.first(), val recommendations: List<EmbyMediaItem> = emptyList())

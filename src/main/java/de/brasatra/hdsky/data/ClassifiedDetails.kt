/*
 * Bundles one media item with its version items and season list, compared by value.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason

data class ClassifiedDetails(val item: EmbyMediaItem, val versions: List<EmbyMediaItem>, val seasons: List<EmbySeason>)

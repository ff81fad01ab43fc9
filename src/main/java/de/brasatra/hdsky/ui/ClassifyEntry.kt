/*
 * Hands an item and its candidate list to the data layer's classifiedDetails and returns the
 * result unchanged.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.ClassifiedDetails
import de.brasatra.hdsky.data.classifiedDetails
import de.brasatra.hdsky.model.EmbyMediaItem

fun classifyEntry(item: EmbyMediaItem, allCandidates: List<EmbyMediaItem>): ClassifiedDetails? =
    classifiedDetails(item, allCandidates)

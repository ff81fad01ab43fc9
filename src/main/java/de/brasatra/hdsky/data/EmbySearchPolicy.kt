/*
 * Keeps only search results whose type is Movie, Series, Video or BoxSet, ignoring case, and drops
 * every other type.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

fun filterEmbySearchPosters(items: List<EmbyMediaItem>): List<EmbyMediaItem> = items.filter { item ->
    item.type.equals("Movie", ignoreCase = true) ||
        item.type.equals("Series", ignoreCase = true) ||
        item.type.equals("Video", ignoreCase = true) ||
        item.type.equals("BoxSet", ignoreCase = true)
}

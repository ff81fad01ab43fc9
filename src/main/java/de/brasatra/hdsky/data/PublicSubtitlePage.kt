/*
 * One page of subtitle entries, with a flag for whether more follow.
 */
package de.brasatra.hdsky.data

data class PublicSubtitlePage(
    val entries: List<PublicSubtitleEntry>,
    val hasMore: Boolean
)

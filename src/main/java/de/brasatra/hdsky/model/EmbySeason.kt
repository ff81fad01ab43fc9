/*
 * Holds one season with its id, name, index, poster URL, episodes and paging counters; every field
 * but id and name has a default.
 */
package de.brasatra.hdsky.model

data class EmbySeason(
    val id: String,
    val name: String,
    val indexNumber: Int = 0,
    val posterUrl: String = "",
    val episodes: List<EmbyMediaItem> = emptyList(),
    val episodeCount: Int = 0,
    val pageIndex: Int = 0
)

package de.brasatra.hdsky.data

/**
 * Plain value holder. A work of the subtitle site lists its subtitles when opened (its [url], else its id, as the
 * search's parent); a subtitle that the portal already holds has a [directUrl] on the portal.
 */
data class PublicSubtitleEntry(
    val id: String,
    val name: String,
    val metadata: String,
    val provider: String,
    val kind: String,
    val rating: Double = 0.0,
    val year: Int? = null,
    val downloads: Long = 0,
    val directUrl: String? = null,
    val url: String? = null,
)

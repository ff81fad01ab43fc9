package de.brasatra.hdsky.data

/**
 * Plain value holder; equality and copy cover id, name, format and size.
 */
data class PublicSubtitleFile(
    val id: String,
    val name: String,
    val format: String,
    val size: Long
)

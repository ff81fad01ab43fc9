package de.brasatra.hdsky.data

/**
 * Plain value holder; equality and copy cover all five string fields.
 */
data class PublicSubtitleEntry(
    val id: String,
    val name: String,
    val metadata: String,
    val provider: String,
    val kind: String
)

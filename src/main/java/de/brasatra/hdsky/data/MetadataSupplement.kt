/*
 * Poster, backdrop and overview strings, plus expiresAt defaulting to 0.
 */
package de.brasatra.hdsky.data

data class MetadataSupplement(
    val poster: String,
    val backdrop: String,
    val overview: String,
    val expiresAt: Long = 0L,
)

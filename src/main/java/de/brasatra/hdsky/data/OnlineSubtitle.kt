/*
 * Immutable value holding a subtitle's id, name, provider and format.
 */
package de.brasatra.hdsky.data

data class OnlineSubtitle(
    val id: String,
    val name: String,
    val provider: String,
    val format: String,
)

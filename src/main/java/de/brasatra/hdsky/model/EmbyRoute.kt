/*
 * Immutable route value holding an identifier, a display name and a URL; equality and hashing
 * compare all three.
 */
package de.brasatra.hdsky.model

data class EmbyRoute(
    val id: String,
    val name: String,
    val url: String
)

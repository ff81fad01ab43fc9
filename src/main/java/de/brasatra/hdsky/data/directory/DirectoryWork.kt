/*
 * Immutable record of an id, digest, item ID set and byte count; data-class equality compares all
 * four fields.
 */
package de.brasatra.hdsky.data.directory

data class DirectoryWork(
    val id: String,
    val digest: String,
    val itemIDs: Set<String>,
    val bytes: Int,
)

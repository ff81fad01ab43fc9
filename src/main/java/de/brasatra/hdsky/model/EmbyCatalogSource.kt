/*
 * Describes one Emby catalog entry, with optional path, container and stream details.
 */
package de.brasatra.hdsky.model

data class EmbyCatalogSource(
    val id: String,
    val label: String,
    val path: String = "",
    val container: String = "",
    val streams: List<EmbyMediaStreamInfo> = emptyList()
)

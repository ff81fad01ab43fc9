package de.brasatra.hdsky.model

/** One Home-screen row of media. [landscape] and [grid] select how the row's items
 *  are laid out. */
data class EmbyHomeSection(
    val title: String,
    val items: List<EmbyMediaItem>,
    val landscape: Boolean = false,
    val grid: Boolean = false,
)

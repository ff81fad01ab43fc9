package de.brasatra.hdsky.model

/** Filter set for the library screen. */
data class EmbyLibraryFilter(
    val favoritesOnly: Boolean = false,
    val unwatchedOnly: Boolean = false,
    val hdrOnly: Boolean = false,
    val ultraHdOnly: Boolean = false,
)

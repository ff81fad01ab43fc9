package de.brasatra.hdsky.model

/** A library paired with whether it's shown. */
data class EmbyLibrarySetting(val library: EmbyLibrary, val visible: Boolean = true)

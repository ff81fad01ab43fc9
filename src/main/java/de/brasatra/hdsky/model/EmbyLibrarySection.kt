/*
 * Pairs a library with a list of media items, empty by default.
 */
package de.brasatra.hdsky.model

data class EmbyLibrarySection(val library: EmbyLibrary, val items: List<EmbyMediaItem> = emptyList())

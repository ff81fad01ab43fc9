package de.brasatra.hdsky.model

/** One step of the music browse path: the library or folder opened, by id and name. */
data class EmbyMusicBrowseNode(val id: String, val name: String)

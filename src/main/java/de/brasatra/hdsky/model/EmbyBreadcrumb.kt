package de.brasatra.hdsky.model

/** One step of the browse path: the library or folder opened, by id and name. */
data class EmbyBreadcrumb(val id: String, val name: String)

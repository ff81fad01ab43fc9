package de.brasatra.hdsky.model

/** One step of the browse path: the library or folder opened, by id and title. */
data class EmbyBreadcrumb(val id: String, val title: String)

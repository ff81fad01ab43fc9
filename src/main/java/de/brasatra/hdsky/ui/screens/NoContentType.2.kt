package de.brasatra.hdsky.ui.screens

/**
 * Gives every item the same null content type, whatever the item is.
 */
private val NoContentType: (Any?) -> Nothing? = { null }

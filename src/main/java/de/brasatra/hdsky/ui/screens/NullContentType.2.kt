package de.brasatra.hdsky.ui.screens

/**
 * Returns null for every item, so all items fall into one content type.
 */
private val NullContentType: (Any?) -> Nothing? = { null }

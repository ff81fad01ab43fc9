package de.brasatra.hdsky.ui.screens

/**
 * One shared function reference that reads each shelf's key, typed as Any.
 */
private val ShelfKeySelector: (TvMultiShelf) -> Any = TvMultiShelf::key

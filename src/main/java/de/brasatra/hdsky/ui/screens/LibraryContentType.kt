/*
 * Maps a list index to the content type of the whole inner item list at that position.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

class LibraryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<List<EmbyMediaItem>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

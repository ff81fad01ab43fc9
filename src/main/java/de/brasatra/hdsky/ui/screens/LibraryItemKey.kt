/*
 * Maps a list index to a key computed from the inner item list stored there.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

class LibraryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<List<EmbyMediaItem>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to the content type of the item at that index.
 */
package de.brasatra.hdsky.ui.screens

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

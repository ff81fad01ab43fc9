package de.brasatra.hdsky.ui.screens

/**
 * Maps a list index to its item's content type; the index must be within items.
 */
private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package de.brasatra.hdsky.ui.screens

/**
 * Maps a list index to its item's key; the index must be within items.
 */
private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to the key of the item at that index.
 */
package de.brasatra.hdsky.ui.screens

class ItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}

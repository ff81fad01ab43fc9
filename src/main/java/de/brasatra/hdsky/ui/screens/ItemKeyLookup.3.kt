package de.brasatra.hdsky.ui.screens

/**
 * Maps a list index to its item's key; the index must be within items.
 */
internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.key.invoke(this.items[index])
    }
}

package de.brasatra.hdsky.ui.screens

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * This maps a list index to its item's key. An index out of range throws.
     */
    override fun invoke(index: Int) = key(items[index])
}

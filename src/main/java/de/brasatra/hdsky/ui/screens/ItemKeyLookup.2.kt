package de.brasatra.hdsky.ui.screens

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside the current bounds of items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

package de.brasatra.hdsky.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside the current bounds of items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

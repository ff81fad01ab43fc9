package de.brasatra.hdsky.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * This maps a list index to its item's content type. An index out of range throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}

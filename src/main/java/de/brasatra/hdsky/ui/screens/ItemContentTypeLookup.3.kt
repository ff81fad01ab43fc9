package de.brasatra.hdsky.ui.screens

/**
 * Maps a list index to its item's content type; out-of-range indexes throw.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

package de.brasatra.hdsky.ui.screens

private class ItemContentTypeAt(
    private val contentType: ((Any) -> Any),
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Looks the item up on every call; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}

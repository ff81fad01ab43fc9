package de.brasatra.hdsky.ui.screens

private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie within items; otherwise the list access throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

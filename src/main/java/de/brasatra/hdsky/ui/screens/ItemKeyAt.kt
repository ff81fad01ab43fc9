/*
 * Adapts a per-item key function into a key lookup by list index.
 */
package de.brasatra.hdsky.ui.screens

internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

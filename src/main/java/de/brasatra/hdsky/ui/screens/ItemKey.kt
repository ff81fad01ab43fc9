/*
 * Adapts a per-item key lambda to a lookup by list index.
 */
package de.brasatra.hdsky.ui.screens

class ItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

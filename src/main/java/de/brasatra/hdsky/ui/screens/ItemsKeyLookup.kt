/*
 * Turns an index into a key by passing items[index] to key.
 */
package de.brasatra.hdsky.ui.screens

class ItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

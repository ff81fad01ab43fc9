/*
 * Turns a per-item key lambda into an index-based lookup over items.
 */
package de.brasatra.hdsky.ui.screens

private fun itemKeyAt(
    key: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> key(items[index]) }

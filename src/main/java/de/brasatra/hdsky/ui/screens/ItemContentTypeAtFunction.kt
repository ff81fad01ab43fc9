/*
 * Turns a per-item contentType lambda into an index-based lookup over items.
 */
package de.brasatra.hdsky.ui.screens

private fun itemContentTypeAt(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> contentType(items[index]) }

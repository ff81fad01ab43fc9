/*
 * Adapts a per-item content-type lambda to a lookup by list index.
 */
package de.brasatra.hdsky.ui.screens

class ItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-item content type function into one that takes an index into items and applies it to
 * that element.
 */
package de.brasatra.hdsky.ui.screens

/** [items] 按下标查 contentType。 */
internal class TvExternalSearchContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}

/*
 * Turns a per-item key function into one that takes an index into items and applies it to that
 * element.
 */
package de.brasatra.hdsky.ui.screens

/** [items] 按下标查 key。 */
internal class TvExternalSearchKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int) = key(items[index])
}

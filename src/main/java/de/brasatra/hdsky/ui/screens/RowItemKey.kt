/*
 * Maps a list index to a key computed from the work at that position.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.TvEmbyWork

class RowItemKey(
    private val key: (Any?) -> Any,
    private val items: List<TvEmbyWork>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to the content type of the work at that position.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.TvEmbyWork

class RowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<TvEmbyWork>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

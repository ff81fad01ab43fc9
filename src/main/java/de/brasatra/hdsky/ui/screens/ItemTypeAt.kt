/*
 * Adapts a per-library content-type function into an index-based lookup over a fixed list of
 * libraries.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyLibrary

internal class ItemTypeAt(
    private val contentType: (EmbyLibrary) -> Any?,
    private val items: List<EmbyLibrary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws, so it must come from this same list.
        return contentType(items[index])
    }
}

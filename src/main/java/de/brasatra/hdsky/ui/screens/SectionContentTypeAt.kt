/*
 * Turns a per-section content-type function into an index lookup by reading the section at that
 * index from items.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMusicSection

private class SectionContentTypeAt(
    private val contentType: (EmbyMusicSection) -> Any?,
    private val items: List<EmbyMusicSection>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

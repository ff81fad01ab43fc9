package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyLyricLine

internal class LyricItemContentType(
    private val items: List<EmbyLyricLine>,
) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        // All lyric lines share the default content type.
        items[index]
        return null
    }
}

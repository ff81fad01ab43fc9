/*
 * Looks up the line at index and lets key derive the list key from both.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyLyricLine

internal class LyricItemKeyProvider(
    private val key: (Int, EmbyLyricLine) -> Any,
    private val items: List<EmbyLyricLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

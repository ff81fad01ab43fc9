/*
 * Turns a per-section key function into an index lookup by reading the section at that index from
 * items.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMusicSection

private class SectionKeyAt(
    private val key: (EmbyMusicSection) -> Any,
    private val items: List<EmbyMusicSection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

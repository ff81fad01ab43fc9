package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyLibrary

internal class ItemKeyAt(
    private val key: (EmbyLibrary) -> Any,
    private val items: List<EmbyLibrary>,
) : (Int) -> Any {
    /**
     * Looks the item up by position, then applies key; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

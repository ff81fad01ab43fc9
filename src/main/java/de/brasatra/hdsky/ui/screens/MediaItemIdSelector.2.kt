package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Selects an item's id, typed Any? to fit generic key-selector parameters.
 */
private object MediaItemIdSelector : (EmbyMediaItem) -> Any? {
    override fun invoke(it: EmbyMediaItem) = it.id
}

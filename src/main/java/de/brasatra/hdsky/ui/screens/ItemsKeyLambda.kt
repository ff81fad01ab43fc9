package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Adapts a per-item key function into a lookup that takes an index into items.
 */
private val ItemsKeyLambda = { key: (EmbyMediaItem) -> Any?, items: List<EmbyMediaItem> ->
    { index: Int -> key(items[index]) }
}

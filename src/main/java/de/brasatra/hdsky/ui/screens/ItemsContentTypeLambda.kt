/*
 * Adapts a per-item content-type function into a lookup that takes an index into items.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private val ItemsContentTypeLambda = { contentType: (EmbyMediaItem) -> Any?, items: List<EmbyMediaItem> ->
    { index: Int -> contentType(items[index]) }
}

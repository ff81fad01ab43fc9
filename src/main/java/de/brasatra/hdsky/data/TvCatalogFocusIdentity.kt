/*
 * Gives items of one resolved catalog work a shared focus key; otherwise keys by item id.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

internal fun mediaFocusKey(item: EmbyMediaItem): String {
    return if (
        item.directoryKind != "unresolved" &&
        item.catalogWorkKey.isNotBlank()
    ) {
        "work:${item.catalogWorkKey}"
    } else {
        "item:${item.id}"
    }
}

/*
 * Opens the item bound at construction by passing it to onOpenItem.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class OpenItemAction(
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val item: EmbyMediaItem,
) : () -> Unit {
    override fun invoke() = onOpenItem(item)
}

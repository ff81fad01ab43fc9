/*
 * Passes the selected item to the enqueue callback, always with false as its flag.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class EnqueueAction(
    private val onEnqueue: (EmbyMediaItem, Boolean) -> Unit,
    private val selectedItem: EmbyMediaItem,
) : () -> Unit {
    override fun invoke() = onEnqueue(selectedItem, false)
}

/*
 * Plays item with the list from index on, e.g. index 2 of five items queues the last three.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class PlayFromItemAction(
    private val onPlayItems: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
    private val item: EmbyMediaItem,
    private val items: List<EmbyMediaItem>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onPlayItems(item, items.drop(index))
}

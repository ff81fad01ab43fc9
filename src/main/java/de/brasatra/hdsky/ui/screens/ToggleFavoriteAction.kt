/*
 * Hands the captured item to onToggleFavorite; the same item goes out on every invocation.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class ToggleFavoriteAction(
    private val onToggleFavorite: (EmbyMediaItem) -> Unit,
    private val selectedItem: EmbyMediaItem,
) : () -> Unit {
    override fun invoke() = onToggleFavorite(selectedItem)
}

/*
 * Forwards a history entry's item to the state's optional playFromStart handler as a click
 * callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyUiState

internal class PlayFromStartAction(
    private val state: EmbyUiState,
    private val entry: EmbyHistoryEntry,
) : () -> Unit {
    override fun invoke() {
        // Only the media item is passed, not the entry; a null handler makes the click do nothing.
        state.playFromStart?.invoke(entry.item)
    }
}

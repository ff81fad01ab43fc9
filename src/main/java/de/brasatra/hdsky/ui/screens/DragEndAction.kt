/*
 * Finishes a drag by clearing the dragged entry and its offset. Reordering already happened on
 * each move, so nothing else changes here.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragEndAction(private val draggingEntry: MutableState<LobbyEntry?>, private val dragOffset: MutableFloatState) : () -> Unit {
    override fun invoke() {
        draggingEntry.value = null
        dragOffset.floatValue = 0f
    }
}

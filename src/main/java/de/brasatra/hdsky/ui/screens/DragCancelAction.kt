/*
 * Ends a drag by clearing the dragged entry and zeroing its offset, so no row stays marked or
 * shifted.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragCancelAction(private val draggingEntry: MutableState<LobbyEntry?>, private val dragOffset: MutableFloatState) : () -> Unit {
    override fun invoke() {
        draggingEntry.value = null
        dragOffset.floatValue = 0f
    }
}

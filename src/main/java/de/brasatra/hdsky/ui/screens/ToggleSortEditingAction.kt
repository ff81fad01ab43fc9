/*
 * Flips sort editing on or off, first dropping any active drag so a row cannot stay shifted across
 * the switch.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private class ToggleSortEditingAction(private val draggingEntry: MutableState<LobbyEntry?>, private val dragOffset: MutableFloatState, private val sortEditing: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        draggingEntry.value = null
        dragOffset.floatValue = 0f
        sortEditing.value = !sortEditing.value
    }
}

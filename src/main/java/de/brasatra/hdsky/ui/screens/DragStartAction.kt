/*
 * Marks one entry as dragged and starts its offset at zero, ignoring the touch position.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartAction(private val entry: LobbyEntry, private val draggingEntry: MutableState<LobbyEntry?>, private val dragOffset: MutableFloatState) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // This enables only this entry's DragChangeHandler.
        draggingEntry.value = entry
        dragOffset.floatValue = 0f
    }
}

/*
 * Stops any drag and restores the default lobby order through updateOrder, the path each drag swap
 * also takes.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ResetOrderAction(private val draggingEntry: MutableState<LobbyEntry?>, private val dragOffset: MutableFloatState, private val context: Context, private val orderedEntries: MutableState<List<LobbyEntry>>) : () -> Unit {
    override fun invoke() {
        // These are cleared first so that no row stays shifted against the restored order.
        draggingEntry.value = null
        dragOffset.floatValue = 0f
        updateOrder(context, orderedEntries, defaultLobbyOrder())
    }
}

/*
 * Moves one lobby entry a single position down in a copy of the ordered list, then passes the copy
 * to updateOrder.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class MoveEntryDown(
    private val currentIndex: Int,
    private val orderedEntriesState: MutableState<List<LobbyEntry>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        if (currentIndex >= orderedEntriesState.value.lastIndex) return
        val entries = orderedEntriesState.value.toMutableList()
        // Example: removing index 1 from [A,B,C] leaves [A,C], and inserting it at index 2 gives
        // [A,C,B].
        entries.add(currentIndex + 1, entries.removeAt(currentIndex))
        updateOrder(context, orderedEntriesState, entries)
    }
}

/*
 * Handles each pointer move of a drag. It adds the vertical movement to the shared offset, finds
 * which visible row the dragged row's center lies over, and moves the entry to that row's position
 * in the shared order.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragChangeHandler(private val entry: LobbyEntry, private val listState: LazyListState, private val currentIndex: Int, private val draggingEntry: MutableState<LobbyEntry?>, private val dragOffset: MutableFloatState, private val orderedEntries: MutableState<List<LobbyEntry>>, private val context: Context) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // The change is consumed even when another entry is dragging, but only the dragged entry's
        // handler moves anything.
        if (draggingEntry.value != entry) return
        dragOffset.floatValue = dragOffset.floatValue + offset.y
        val draggedInfo = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == entry.storageKey } ?: return
        // Swap with the visible item that the dragged item's center is currently over.
        val center = draggedInfo.offset + dragOffset.floatValue + draggedInfo.size / 2
        val target = listState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
            item.key != entry.storageKey && center >= item.offset && center <= item.offset + item.size
        } ?: return
        val targetIndex = orderedEntries.value.indexOfFirst { it.storageKey == target.key }
        if (targetIndex >= 0 && targetIndex != currentIndex) {
            val reordered = orderedEntries.value.toMutableList()
            // Removing and then inserting shifts the entry. For example, moving index 1 to 3 in
            // [A,B,C,D] gives [A,C,D,B].
            reordered.add(targetIndex, reordered.removeAt(currentIndex))
            updateOrder(context, orderedEntries, reordered)
            // The offset restarts because the reordered list now places the row at the target
            // slot.
            dragOffset.floatValue = 0f
        }
    }
}

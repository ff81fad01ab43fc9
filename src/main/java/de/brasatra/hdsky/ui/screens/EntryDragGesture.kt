/*
 * Attaches a long-press drag gesture to one lobby entry, but only while sort editing is on. The
 * start, end and cancel handlers share the draggingEntry and dragOffset states. The change handler
 * also gets the list state, this entry's index and the ordered entries, so it can reorder them
 * while the drag runs.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectEntryDragGesture(
    sortEditing: MutableState<Boolean>,
    entry: LobbyEntry,
    draggingEntry: MutableState<LobbyEntry?>,
    dragOffset: MutableFloatState,
    listState: LazyListState,
    currentIndex: Int,
    orderedEntriesState: MutableState<List<LobbyEntry>>,
    context: Context
) {
    // The flag is read once when this function runs; if editing is off, it returns and no drag is
    // detected.
    if (!sortEditing.value) return

    detectDragGesturesAfterLongPress(
        onDragStart = DragStartAction(entry, draggingEntry, dragOffset),
        onDragEnd = DragEndAction(draggingEntry, dragOffset),
        onDragCancel = DragCancelAction(draggingEntry, dragOffset),
        onDrag = DragChangeHandler(
            entry,
            listState,
            currentIndex,
            draggingEntry,
            dragOffset,
            orderedEntriesState,
            context
        )
    )
}

package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun SortBarItem(
    draggingEntry: MutableState<LobbyEntry?>,
    dragOffset: MutableFloatState,
    sortEditing: MutableState<Boolean>,
    context: Context,
    orderedEntries: MutableState<List<LobbyEntry>>,
) {
    LobbySortBar(
        editing = sortEditing.value,
        onToggleEdit = remember(draggingEntry, dragOffset, sortEditing) {
            {
                // Any drag in progress is dropped first, so no row stays shifted after the mode
                // flips.
                draggingEntry.value = null
                dragOffset.floatValue = 0f
                sortEditing.value = !sortEditing.value
            }
        },
        onReset = {
            draggingEntry.value = null
            dragOffset.floatValue = 0f
            updateOrder(context, orderedEntries, defaultLobbyOrder())
        },
    )
}

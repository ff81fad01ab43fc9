/*
 * Provides two sort bars for lazy lists. The class form shows TvSortBar for the state's current
 * sort mode and reports picks through onSetSortMode. The composable form drives LobbySortBar,
 * toggling edit mode and resetting order over shared drag and ordering state.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState

internal class SortBarItem(
    private val state: EmbyUiState,
    private val onSetSortMode: (EmbySortMode) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TvSortBar(state.sortMode, onSetSortMode)
    }
}

@Composable
internal fun SortBarItem(
    draggingEntry: MutableState<LobbyEntry?>,
    dragOffset: MutableFloatState,
    sortEditing: MutableState<Boolean>,
    context: Context,
    orderedEntries: MutableState<List<LobbyEntry>>,
) {
    LobbySortBar(
        editing = sortEditing.value,
        onToggleEditing = remember(draggingEntry, dragOffset, sortEditing) {
            {
                // Any drag in progress, both entry and offset, is cleared before edit mode flips,
                // so no stale drag outlives the switch.
                draggingEntry.value = null
                dragOffset.floatValue = 0f
                sortEditing.value = !sortEditing.value
            }
        },
        onReset = ResetOrderAction(draggingEntry, dragOffset, context, orderedEntries),
    )
}

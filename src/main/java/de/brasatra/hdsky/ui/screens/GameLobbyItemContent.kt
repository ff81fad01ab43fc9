/*
 * Builds the per-index composable body for the lobby's lazy list: it draws each entry's card and,
 * in sort mode, a sort row and long-press drag reordering. All items share three pieces of state:
 * orderedEntries holds the live order, draggingEntry marks the single lifted item, and dragOffset
 * collects vertical travel since the last swap. A drag swaps the entry with a neighbour once the
 * offset passes 65 percent of the item height, then resets the offset. The order is saved through
 * saveLobbyOrder when a drag ends and after each button move.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameLobbyUiState

/**
 * Returns a lambda rather than emitting UI itself, so it can serve as a lazy item body; index must
 * be valid for items, while positions and moves use the shared orderedEntries.
 */
internal fun GameLobbyItemContent(
    items: List<LobbyEntry>,
    dragOffset: MutableFloatState,
    orderedEntries: MutableState<List<LobbyEntry>>,
    draggingEntry: MutableState<LobbyEntry?>,
    sortEditing: MutableState<Boolean>,
    listState: LazyListState,
    context: Context,
    onOpenDice: () -> Unit,
    lobbyState: GameLobbyUiState,
    portalState: PortalUiState,
    onOpenGame: (GameKind) -> Unit,
    onOpenTable: (GameKind, GameTable, Boolean, Long) -> Unit,
    onCreateTable: (GameKind, Long) -> Unit,
    onStartHorseRace: (Long) -> Unit,
) = @Composable { itemScope: LazyItemScope, index: Int ->
        val entry = items[index]
        // Position in the live order, not in items; the sort-row buttons use this value as
        // captured at composition.
        val currentIndex = orderedEntries.value.indexOf(entry)
        // draggingEntry holds one value, so at most one item is lifted at a time.
        val isDragging = draggingEntry.value == entry
        val itemModifier = Modifier
            .fillMaxWidth()
            .zIndex(if (isDragging) 1f else 0f)
            .graphicsLayer {
                // Read inside the layer block, so offset changes move the item at draw time
                // without recomposing it.
                translationY = if (isDragging) dragOffset.floatValue else 0f
                scaleX = if (isDragging) 1.05f else 1f
                scaleY = if (isDragging) 1.05f else 1f
            }
            .pointerInput(sortEditing.value, entry) {
                // Drag-to-reorder is only active while the lobby is in sort mode.
                if (!sortEditing.value) return@pointerInput
                // pointerInput is keyed on sortEditing and entry only; the position is read from
                // orderedEntries on each drag event, so a reorder does not restart the gesture.
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        draggingEntry.value = entry
                        dragOffset.floatValue = 0f
                    },
                    onDragCancel = {
                        draggingEntry.value = null
                        dragOffset.floatValue = 0f
                    },
                    onDragEnd = {
                        draggingEntry.value = null
                        dragOffset.floatValue = 0f
                        saveLobbyOrder(context, orderedEntries.value)
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        val currentIndex = orderedEntries.value.indexOf(entry)
                        dragOffset.floatValue += dragAmount.y
                        val visible = listState.layoutInfo.visibleItemsInfo
                        val currentItem = visible.firstOrNull { it.index == currentIndex }
                        val itemHeightPx = currentItem?.size?.toFloat()
                            ?: 56.dp.toPx()
                        val targetIndex = when {
                            // With a 100px item the threshold is 65px: an offset of 70px at index
                            // 2 targets 3. An item that is not visible falls back to 56dp. At the
                            // last index the target stays equal, so no swap happens and the offset
                            // keeps growing.
                            dragOffset.floatValue > itemHeightPx * 0.65f -> (currentIndex + 1).coerceAtMost(orderedEntries.value.lastIndex)
                            // Upward mirror: -70px at index 2 targets 1, while at index 0 nothing
                            // moves.
                            dragOffset.floatValue < -itemHeightPx * 0.65f -> (currentIndex - 1).coerceAtLeast(0)
                            else -> currentIndex
                        }
                        if (targetIndex != currentIndex) {
                            // Remove-then-insert on a copy moves the entry by one slot, and
                            // assigning a new list makes the state change observable.
                            val updated = orderedEntries.value.toMutableList()
                            val dragged = updated.removeAt(currentIndex)
                            updated.add(targetIndex, dragged)
                            orderedEntries.value = updated
                            // Resetting after a swap means the item starts from zero at its new
                            // slot, so the next swap needs another full 65 percent of travel.
                            dragOffset.floatValue = 0f
                        }
                    }
                )
            }
        Box(modifier = itemModifier, contentAlignment = Alignment.TopStart) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Sort-row moves save at once, whereas dragging saves only on drag end.
                if (sortEditing.value) {
                    // Each button swaps with the neighbour at currentIndex minus or plus one, so
                    // it needs a neighbour on that side; isFirst and isLast tell the row which
                    // ends have none.
                    LobbySortRow(
                        entry = entry,
                        position = currentIndex,
                        isFirst = currentIndex == 0,
                        isLast = currentIndex == orderedEntries.value.lastIndex,
                        onMoveUp = {
                            val updated = orderedEntries.value.toMutableList()
                            val swap = updated[currentIndex]
                            updated[currentIndex] = updated[currentIndex - 1]
                            updated[currentIndex - 1] = swap
                            orderedEntries.value = updated
                            saveLobbyOrder(context, updated)
                        },
                        onMoveDown = {
                            val updated = orderedEntries.value.toMutableList()
                            val swap = updated[currentIndex]
                            updated[currentIndex] = updated[currentIndex + 1]
                            updated[currentIndex + 1] = swap
                            orderedEntries.value = updated
                            saveLobbyOrder(context, updated)
                        }
                    )
                }
                when (entry) {
                    // The dice entry has its own card, and every other entry is shown through its
                    // game kind.
                    LobbyEntry.DICE -> {
                        DiceLobbyCard(
                            onOpenDice = onOpenDice
                        )
                    }

                    else -> {
                        // An entry without a gameKind shows nothing beyond the sort row, because
                        // this leaves the column early.
                        val kind = entry.gameKind ?: return@Column
                        // May be null when lobbyState.games has no entry for this kind; it is
                        // passed on unchanged.
                        val summary = lobbyState.games[kind]
                        // Binding kind here means the card only has to supply the table, the join
                        // flag and the amount.
                        LobbyGameCard(
                            kind = kind,
                            snapshot = summary,
                            selected = kind == portalState.selectedGame,
                            loading = lobbyState.loading,
                            busy = portalState.busy,
                            onOpenGame = { onOpenGame(kind) },
                            onOpenTable = { table, join, amount -> onOpenTable(kind, table, join, amount) },
                            onCreateTable = { amount -> onCreateTable(kind, amount) },
                            onStartHorseRace = onStartHorseRace
                        )
                    }
                }
            }
        }
    }

/*
 * Draws a download task as a row that slides left when dragged, showing pause/resume and delete
 * buttons behind the task card. SwipeTaskRow keeps the slide offset as local state and shifts the
 * card by that amount over a fixed row of buttons. A drag release either snaps the row fully open
 * or closes it. Tapping either button closes the row before calling its callback.
 * DownloaderTaskItem turns the pause toggle into a task action based on the task's status.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.tv.TvIconButton

import kotlin.math.roundToInt

@Composable
fun SwipeTaskRow(
    task: DownloadTask,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onTogglePause: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on task.id so a row reused for another task starts closed; the value stays within
    // -revealWidth..0, where 0 means closed.
    val offsetX = remember(task.id) { mutableFloatStateOf(0f) }
    // Converts the reveal width to pixels at the current density, so at density 2 it is 264px.
    val revealWidth = with(LocalDensity.current) { 132.dp.toPx() }
    val isPaused = task.status == DownloadTaskStatus.PAUSED

    // Box draws its children in order, so the button row lies under the card and only shows where
    // the card has slid away.
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Setting the offset to zero first closes the row, so it does not stay open after the
            // action.
            TvIconButton(onClick = {
                offsetX.floatValue = 0f
                onTogglePause()
            }) {
                // The icon and its label follow the same paused check that DownloaderTaskItem uses
                // to pick START or PAUSE.
                Icon(
                    imageVector = if (isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    contentDescription = if (isPaused) "继续" else "暂停",
                    tint = HDSkyGold,
                )
            }
            TvIconButton(onClick = {
                offsetX.floatValue = 0f
                onDelete()
            }) {
                Icon(Icons.Filled.Delete, contentDescription = "删除", tint = HDSkyGold)
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }
                .pointerInput(task.id, selectionMode) {
                    if (selectionMode) return@pointerInput
                    detectHorizontalDragGestures(
                        // Snap open when dragged past half the reveal width, otherwise close.
                        onDragEnd = {
                            offsetX.floatValue = if (offsetX.floatValue < -revealWidth / 2f) {
                                -revealWidth
                            } else {
                                // With revealWidth 264px, a release at -120 is above the -132
                                // threshold and closes, while a release at -140 opens to -264.
                                0f
                            }
                        },
                        onDragCancel = { offsetX.floatValue = 0f },
                        onHorizontalDrag = { _, dragAmount ->
                            offsetX.floatValue = (offsetX.floatValue + dragAmount).coerceIn(-revealWidth, 0f)
                        },
                    )
                }
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = onLongClick,
                ),
        ) {
            // Taps and long presses are handled by the wrapping combinedClickable, so they still
            // work in selection mode even though dragging does not.
            DownloadTaskCard(
                task = task,
                selectionMode = selectionMode,
                selected = selected,
            )
        }
    }
}

/**
 * One row of a server's task list: the swipe row with the task card. Its pause button resumes a
 * paused task and pauses any other.
 */
@Composable
fun DownloaderTaskItem(
    task: DownloadTask,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onControl: (DownloaderTaskAction) -> Unit,
    onDelete: () -> Unit,
) {
    // The toggle reads the status of the task passed in this composition, so the action sent
    // matches the icon the row shows.
    SwipeTaskRow(
        task = task,
        selectionMode = selectionMode,
        selected = selected,
        onClick = onClick,
        onLongClick = onLongClick,
        onTogglePause = {
            onControl(if (task.status == DownloadTaskStatus.PAUSED) DownloaderTaskAction.START else DownloaderTaskAction.PAUSE)
        },
        onDelete = onDelete,
    )
}

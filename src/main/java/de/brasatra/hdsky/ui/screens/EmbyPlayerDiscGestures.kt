/*
 * Turns touches on a full-screen layer into menu navigation: a tap sends ACTIVATE, a long press
 * toggles the controls, and a finished drag becomes one of four directional actions. Drag deltas
 * are summed in a remembered Offset that is reset at drag start, end and cancel, so each gesture
 * is judged on its own total.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs
import kotlin.math.max

/**
 * Minimum length in pixels of the larger axis of a finished drag; shorter drags give no action, so
 * a drag of 20px right and 10px down is ignored.
 */
private const val MENU_SWIPE_THRESHOLD_PX = 28f

@Composable
fun OriginalMenuGestureLayer(
    onNavigate: (OriginalMenuAction) -> Unit,
    onToggleControls: () -> Unit
) {
    // Gesture handlers are keyed on Unit, so they read the latest callbacks through these states.
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val currentOnToggleControls by rememberUpdatedState(onToggleControls)
    val drag = remember { mutableStateOf(Offset.Zero) }
    Box(Modifier.fillMaxSize().pointerInput(Unit) {
        detectTapGestures(onTap = { currentOnNavigate(OriginalMenuAction.ACTIVATE) }, onLongPress = { currentOnToggleControls() })
    }.pointerInput(Unit) {
        detectDragGestures(
            onDragStart = { drag.value = Offset.Zero },
            onDragEnd = {
                val x = abs(drag.value.x); val y = abs(drag.value.y)
                if (max(x, y) >= MENU_SWIPE_THRESHOLD_PX) {
                    // The dominant axis of the accumulated drag picks the direction.
                    currentOnNavigate(
                        when {
                            // Ties go to the vertical axis: a drag of 30px right and 30px up gives
                            // UP, because x > y fails.
                            x > y && drag.value.x > 0f -> OriginalMenuAction.RIGHT
                            x > y -> OriginalMenuAction.LEFT
                            // Screen y grows downward, so a positive total y means DOWN.
                            drag.value.y > 0f -> OriginalMenuAction.DOWN
                            else -> OriginalMenuAction.UP
                        }
                    )
                }
                drag.value = Offset.Zero
            },
            onDragCancel = { drag.value = Offset.Zero },
            onDrag = { change, amount -> change.consume(); drag.value += amount }
        )
    })
}

/*
 * Passes each drag step's x and y offset in pixels to onMoveWindow, ignoring the pointer change
 * itself.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectMiniAppPipDrag(onMoveWindow: (Float, Float) -> Unit) {
    detectDragGestures { _, dragAmount ->
        onMoveWindow(dragAmount.x, dragAmount.y)
    }
}

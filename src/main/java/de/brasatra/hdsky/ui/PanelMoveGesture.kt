/*
 * Suspends while listening for drag gestures in this pointer scope, sending each drag delta to the
 * current move callback.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPanelMoveGesture(
    currentOnMoveWindow: State<(Float, Float) -> Unit>
) {
    detectDragGestures(
        onDrag = PanelDragHandler(currentOnMoveWindow)
    )
}

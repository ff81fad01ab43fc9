/*
 * Suspends while listening for drag gestures, sending each drag delta through PanelResizeHandler
 * to the current resize callback.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPanelResizeGesture(
    currentOnResizeWindow: State<(Float, Float) -> Unit>
) {
    detectDragGestures(
        onDrag = PanelResizeHandler(currentOnResizeWindow)
    )
}

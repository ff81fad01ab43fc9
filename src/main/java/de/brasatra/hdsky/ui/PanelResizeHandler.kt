/*
 * Drag callback that forwards each pointer delta, in pixels, to the resize callback held in state.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class PanelResizeHandler(
    private val currentOnResizeWindow: State<(Float, Float) -> Unit>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, delta: Offset) {
        // Reading value on every event picks up the newest callback, even if it was replaced
        // mid-drag.
        currentOnResizeWindow.value(delta.x, delta.y)
    }
}

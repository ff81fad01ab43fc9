/*
 * Moves the floating panel by a drag delta. The pixel deltas are converted to dp with the captured
 * density. They are then passed to movePanel together with the panel's bounds, safe sizes and
 * position states.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class PanelMoveAction(
    private val density: Density,
    private val maxPanelX: Float,
    private val safePanelX: Float,
    private val maxPanelY: Float,
    private val safePanelY: Float,
    private val safePanelWidthDp: Dp,
    private val safePanelHeightDp: Dp,
    private val panelX: MutableFloatState,
    private val panelY: MutableFloatState,
    private val context: Context
) : (Float, Float) -> Unit {
    /**
     * Example: at density 2.0, a drag of 30 px by -10 px reaches movePanel as 15 dp by -5 dp.
     */
    override fun invoke(deltaX: Float, deltaY: Float) {
        movePanel(
            maxPanelX,
            safePanelX,
            maxPanelY,
            safePanelY,
            safePanelWidthDp,
            safePanelHeightDp,
            panelX,
            panelY,
            context,
            with(density) { deltaX.toDp() },
            with(density) { deltaY.toDp() }
        )
    }
}

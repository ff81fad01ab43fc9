/*
 * Resizes the floating panel by a drag delta. The pixel deltas are turned into dp with the
 * captured density. They are then handed to resizePanel along with the available space, safe
 * sizes, box scope, bounds, and the size and position states it receives.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class PanelResizeAction(
    private val density: Density,
    private val availableWidthDp: Dp,
    private val safePanelWidthDp: Dp,
    private val availableHeightDp: Dp,
    private val safePanelHeightDp: Dp,
    private val boxScope: BoxWithConstraintsScope,
    private val maxPanelX: Float,
    private val safePanelX: Float,
    private val maxPanelY: Float,
    private val safePanelY: Float,
    private val panelWidthDp: MutableFloatState,
    private val panelHeightDp: MutableFloatState,
    private val panelX: MutableFloatState,
    private val panelY: MutableFloatState,
    private val context: Context
) : (Float, Float) -> Unit {
    /**
     * Each axis is converted separately: at density 3.0, a delta of 45 px by 0 px becomes 15 dp by
     * 0 dp, so the vertical delta passed on is zero.
     */
    override fun invoke(deltaX: Float, deltaY: Float) {
        resizePanel(
            availableWidthDp,
            safePanelWidthDp,
            availableHeightDp,
            safePanelHeightDp,
            boxScope,
            maxPanelX,
            safePanelX,
            maxPanelY,
            safePanelY,
            panelWidthDp,
            panelHeightDp,
            panelX,
            panelY,
            context,
            with(density) { deltaX.toDp() },
            with(density) { deltaY.toDp() }
        )
    }
}

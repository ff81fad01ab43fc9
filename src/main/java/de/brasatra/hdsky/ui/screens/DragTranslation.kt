/*
 * Moves a row vertically by the shared drag offset in its graphics layer while it is dragged.
 * Other rows stay unshifted.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

private class DragTranslation(private val isDragging: Boolean, private val dragOffset: MutableFloatState) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = if (isDragging) dragOffset.floatValue else 0f
    }
}

/*
 * Forces offscreen compositing, so a DstIn mask blends only with this layer's content, not what
 * lies behind.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope

internal object OffscreenLayerBlock : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.compositingStrategy = CompositingStrategy.Offscreen
    }
}

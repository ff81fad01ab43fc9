/*
 * Fades the hero layer as the list scrolls. Alpha falls linearly from 1 at offset 0 to 0 at offset
 * 100.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.ranges.coerceIn

internal class HeroGraphicsLayerAlpha(
  val scrollOffset: State<Float>
) : Function1<GraphicsLayerScope, kotlin.Unit> {
  override operator fun invoke(graphicsLayerScope: GraphicsLayerScope) {
    // For example, an offset of 40 gives 0.6. Offsets above 100 clamp to 0, and negative offsets
    // clamp to 1.
    graphicsLayerScope.alpha = 1f.minus(scrollOffset.value / 100f).coerceIn(0f, 1f)
  }
}

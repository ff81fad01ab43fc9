/*
 * Tilts the drop by 5 degrees per unit of bob, shrinks it to 90% while claiming, and fades it with
 * urgency.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.graphics.GraphicsLayerScope

private fun embySilverDropGraphicsBlock(
    bob: Float,
    drop: ActiveSilverDrop,
    urgency: Float,
): GraphicsLayerScope.() -> Unit = {
    rotationZ = bob * 5f
    scaleX = if (drop.claiming) 0.9f else 1f
    scaleY = if (drop.claiming) 0.9f else 1f
    alpha = 1f - urgency * 0.45f
}

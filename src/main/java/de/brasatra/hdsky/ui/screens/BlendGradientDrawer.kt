/*
 * Draws the content first, then masks it with a vertical white gradient in DstIn mode, so the
 * lower part fades by a factor read from the lambda on every draw.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

private class BlendGradientDrawer(
    private val blend: () -> Float,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        val value = blend()
        scope.drawContent()
        // With DstIn only the gradient's alpha counts: at value 1, alpha stays 1 down to 52% of
        // the height, then is 0.8 at 68%, 0.35 at 85% and 0 at the bottom; at value 0 nothing
        // fades.
        scope.drawRect(
            brush = Brush.verticalGradient(
                colorStops = *arrayOf(
                    0f to Color.White,
                    0.52f to Color.White,
                    0.68f to Color.White.copy(alpha = 1f - 0.20f * value),
                    0.85f to Color.White.copy(alpha = 1f - 0.65f * value),
                    1f to Color.White.copy(alpha = 1f - value),
                ),
            ),
            blendMode = BlendMode.DstIn,
        )
    }
}

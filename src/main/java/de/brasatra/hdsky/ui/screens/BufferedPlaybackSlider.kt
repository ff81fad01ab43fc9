/*
 * Draws a seek bar over a buffered-progress track. A Canvas paints a faint full-width track and a
 * brighter bar up to the buffered fraction. A TvSlider with a transparent inactive track is
 * stacked on top in the same Box, so that buffered bar shows through. The slider value is a 0 to 1
 * fraction, and the millisecond position and duration only size the buffered bar and the key step.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvSlider

@Composable
fun BufferedPlaybackSlider(
    value: Float,
    bufferedPositionMs: Long,
    durationMs: Long,
    enabled: Boolean,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The buffered part never ends before the current playback position.
    val bufferedFraction = if (durationMs > 0) {
        (bufferedPositionMs.toFloat() / durationMs.toFloat()).coerceIn(value.coerceIn(0f, 1f), 1f)
    } else {
        // Example: 30000 of 120000 ms buffered gives 0.25, which is raised to 0.5 when value is
        // 0.5. Without a positive duration, the bar just matches the clamped value.
        value.coerceIn(0f, 1f)
    }

    Box(modifier) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) {
            // The 4 dp track is centred in the 48 dp canvas, and a radius of half its height
            // rounds its ends.
            val trackHeight = 4.dp.toPx()
            val trackTop = (size.height - trackHeight) / 2f
            val cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f)
            drawRoundRect(
                color = Color.White.copy(alpha = 0.22f),
                topLeft = Offset(0f, trackTop),
                size = Size(size.width, trackHeight),
                cornerRadius = cornerRadius,
            )
            // Drawn over the background track at the same top and radius, with its width scaled by
            // bufferedFraction.
            drawRoundRect(
                color = Color.White.copy(alpha = 0.58f),
                topLeft = Offset(0f, trackTop),
                size = Size(size.width * bufferedFraction, trackHeight),
                cornerRadius = cornerRadius,
            )
        }

        // Fraction of the duration that equals 10 seconds.
        val keyStep = if (durationMs > 0) {
            (10_000f / durationMs.toFloat()).coerceAtMost(1f)
        } else {
            0f
        }

        // Placed after the Canvas so it draws on top. Key step example: 60000 ms gives about
        // 0.167, and any duration under 10 s is capped at 1.
        TvSlider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            keyStep = keyStep,
            coarseKeyStep = true,
            onValueChangeFinished = onValueChangeFinished,
            colors = SliderDefaults.colors(
                thumbColor = HDSkyText,
                activeTrackColor = HDSkyCyan,
                inactiveTrackColor = Color.Transparent,
                disabledThumbColor = HDSkyText.copy(alpha = 0.55f),
                disabledActiveTrackColor = HDSkyCyan.copy(alpha = 0.45f),
                disabledInactiveTrackColor = Color.Transparent,
            ),
        )
    }
}

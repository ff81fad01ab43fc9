/*
 * Shows a seat's player name beside a seen or hidden emoji, shrinking the name's font so it stays
 * on one line in the width left over. SeatPlayerName reads that width from BoxWithConstraints and
 * passes it to fittingSeatNameSize. That function bisects font sizes, measuring each one through a
 * text-measurer callback. The chosen size then styles the drawn Text, so the measuring style and
 * the drawing style must match.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.ui.HDSkyText

// Largest font size up to baseSize whose measured width fits into available,
// found by bisecting between 1 and baseSize in 12 steps.
fun fittingSeatNameSize(
    baseSize: Float,
    available: Float,
    measure: (Float) -> Float,
): Float {
    // If the base size already fits, the search is skipped and the name keeps its full size.
    if (measure(baseSize) <= available) return baseSize
    // Low is only raised to sizes that measured as fitting. If even small sizes overflow, the
    // result stays at 1 and never goes lower.
    var low = 1f
    var high = baseSize
    // Twelve halvings shrink the interval to (baseSize - 1) / 4096, which is about 0.003 sp when
    // baseSize is 12.
    repeat(12) {
        val mid = (low + high) / 2f
        if (measure(mid) <= available) low = mid else high = mid
    }
    return low
}

@Composable
internal fun SeatPlayerName(
    player: GamePlayer,
    crowded: Boolean,
) {
    // Crowded seats start the search from 9 sp instead of 12 sp.
    val baseSize = if (crowded) 9f else 12f
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(if (player.seen) "👀" else "🙈", fontSize = baseSize.sp)
        // The weight gives the name whatever row width remains after the emoji and the 3.dp gap,
        // and that remainder is what maxWidth reports.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // The width is converted to pixels because the measurer reports widths in pixels.
            val availableWidth = with(density) { maxWidth.toPx() }
            val fittedNameSize = fittingSeatNameSize(
                baseSize = baseSize,
                available = availableWidth,
                measure = { size ->
                    measurer.measure(
                        text = player.name,
                        style = TextStyle(
                            fontSize = size.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 0.sp,
                        ),
                        softWrap = false,
                        maxLines = 1,
                    ).size.width.toFloat()
                },
            )
            // The font weight, letter spacing and single-line settings repeat the measured style,
            // so the fitted size matches what is drawn.
            Text(
                text = player.name,
                color = HDSkyText,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    fontSize = fittedNameSize.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.sp,
                ),
            )
        }
    }
}

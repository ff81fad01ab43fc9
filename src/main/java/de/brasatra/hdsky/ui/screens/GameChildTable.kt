/*
 * Draws a rounded panel that shows the players accepted by isZhajinhuaChildPlayer as a grid of
 * small doll figures, each with its name. ZhajinhuaChildTable filters the list, splits it into
 * rows of five, and hands each player to ChildTablePlayer. ChildTablePlayer stacks a
 * ChildDollAvatar above a one-line name. The doll's clothing colour comes only from the player's
 * name, so no state is shared between calls.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun ZhajinhuaChildTable(
    players: List<GamePlayer>,
    modifier: Modifier = Modifier
) {
    // filter keeps the input order, so the grid reads left to right in the same order as players.
    val childPlayers = players.filter(::isZhajinhuaChildPlayer)
    // When no player qualifies, nothing is emitted at all, not even the panel or caption, so the
    // caller's modifier takes up no space.
    if (childPlayers.isEmpty()) return

    val tableShape = RoundedCornerShape(13.dp)
    Surface(
        modifier = modifier,
        shape = tableShape,
        color = HDSkyPanelSoft.copy(alpha = 0.97f),
        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.48f)),
        shadowElevation = 4.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(text = "弃牌区：小孩桌", color = HDSkyCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold)

            // Rows of five players; short rows are padded with spacers
            childPlayers.chunked(5).forEach { rowPlayers ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowPlayers.forEach { player ->
                        ChildTablePlayer(player = player, modifier = Modifier.weight(1f))
                    }
                    // All cells and spacers carry weight 1, so every cell keeps one fifth of the
                    // row width. For example, 7 players give rows of 5 and 2, and the second row
                    // gets 3 spacers so its avatars line up under the first two columns.
                    repeat(5 - rowPlayers.size) { Spacer(modifier = Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun ChildTablePlayer(player: GamePlayer, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The avatar has a fixed 17dp size and the name is cut to one line with an ellipsis, so a
        // long name cannot make its column taller than the others.
        ChildDollAvatar(name = player.name, modifier = Modifier.size(17.dp))
        Text(
            text = player.name,
            color = HDSkyText,
            fontSize = 7.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun ChildDollAvatar(name: String, modifier: Modifier = Modifier) {
    // Clothing colour derived from the name so each player keeps the same look
    val clothingColor = when (name.hashCode().mod(3)) {
        0 -> Color(0xFF7ACDDB)
        1 -> Color(0xFFE3A6B9)
        else -> Color(0xFFF0C979)
    }
    Canvas(modifier = modifier) {
        // s is the shorter side, so the figure is sized to fit a square, and x positions use width
        // / 2 to stay centred in a wider canvas.
        val s = this.size.minDimension
        val center = androidx.compose.ui.geometry.Offset(this.size.width / 2f, s * 0.28f)
        val headRadius = s * 0.18f
        // The head centre sits at 28% of s with an 18% radius, so for s = 40 px it is at y 11.2
        // with radius 7.2.
        drawCircle(color = Color(0xFFF1C8A9), radius = headRadius, center = center)
        // The hair is a filled upper half-ellipse whose box starts at the top of the head and is
        // 1.35 radii tall, so it covers about the top third of the head.
        drawArc(
            color = Color(0xFF4B342D),
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = androidx.compose.ui.geometry.Offset(this.size.width / 2f - headRadius, center.y - headRadius),
            size = androidx.compose.ui.geometry.Size(headRadius * 2f, headRadius * 1.35f)
        )
        // The body spans 45% to 79% of s vertically and is 48% wide, centred on the head.
        drawRoundRect(
            color = clothingColor,
            topLeft = androidx.compose.ui.geometry.Offset(this.size.width / 2f - s * 0.24f, s * 0.45f),
            size = androidx.compose.ui.geometry.Size(s * 0.48f, s * 0.34f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(s * 0.10f, s * 0.10f)
        )
        // The arms start at ±0.28s, just outside the body's ±0.24s edge, and slope outward to
        // ±0.38s at 70% height.
        drawLine(
            color = Color(0xFFF1C8A9),
            start = androidx.compose.ui.geometry.Offset(this.size.width / 2f - s * 0.28f, s * 0.52f),
            end = androidx.compose.ui.geometry.Offset(this.size.width / 2f - s * 0.38f, s * 0.70f),
            strokeWidth = s * 0.07f
        )
        drawLine(
            color = Color(0xFFF1C8A9),
            start = androidx.compose.ui.geometry.Offset(this.size.width / 2f + s * 0.28f, s * 0.52f),
            end = androidx.compose.ui.geometry.Offset(this.size.width / 2f + s * 0.38f, s * 0.70f),
            strokeWidth = s * 0.07f
        )
        // The legs begin at the body's bottom edge (0.79s) and use the clothing colour with round
        // caps, widening slightly to ±0.16s at 0.96s.
        drawLine(clothingColor, androidx.compose.ui.geometry.Offset(this.size.width / 2f - s * 0.12f, s * 0.79f), androidx.compose.ui.geometry.Offset(this.size.width / 2f - s * 0.16f, s * 0.96f), s * 0.10f, cap = StrokeCap.Round)
        drawLine(clothingColor, androidx.compose.ui.geometry.Offset(this.size.width / 2f + s * 0.12f, s * 0.79f), androidx.compose.ui.geometry.Offset(this.size.width / 2f + s * 0.16f, s * 0.96f), s * 0.10f, cap = StrokeCap.Round)
    }
}

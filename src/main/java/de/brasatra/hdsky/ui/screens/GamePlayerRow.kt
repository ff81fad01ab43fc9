/*
 * Renders one player's entry in a game list as a Compose card. GamePlayerRow reads a GamePlayer
 * and uses private helpers for the turn-order circle, the tinted status pills, and the title and
 * source strings. Three flags drive the styling: alive dims the whole card, isCurrent adds gold,
 * and isSelf adds cyan and bold. The formatted bet sits on the right, and every value comes from
 * the player passed in, with no state kept.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber

@Composable
fun GamePlayerRow(player: GamePlayer) {
    // A player who is not alive counts as folded, which dims the card, adds the fold pill and
    // hides the seen pill.
    val folded = !player.alive
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (folded) 0.48f else 1f),
        shape = RoundedCornerShape(15.dp),
        color = HDSkyBackground.copy(alpha = 0.48f),
        border = BorderStroke(
            width = 1.dp,
            color = when {
                // isCurrent is checked before isSelf, so when it is your own turn the border is
                // gold rather than cyan.
                player.isCurrent -> HDSkyGold.copy(alpha = 0.75f)
                player.isSelf -> HDSkyCyan.copy(alpha = 0.48f)
                else -> HDSkyMuted.copy(alpha = 0.18f)
            },
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OrderBadge(order = player.order, current = player.isCurrent)
            // The weighted column takes the width left between the fixed 30dp circle and the bet,
            // so a long name is cut off with an ellipsis instead of pushing the bet out of view.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = playerTitle(player),
                        color = if (player.isCurrent) HDSkyGold else HDSkyText,
                        fontWeight = if (player.isCurrent || player.isSelf) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Because of the folded check, the seen pill and the fold pill never appear
                    // together.
                    if (player.seen && !folded) {
                        StatusBadge(label = "已看牌", color = HDSkyMint)
                    }
                    if (folded) {
                        StatusBadge(label = "已弃牌", color = HDSkyMint)
                    }
                    if (player.isCurrent) {
                        StatusBadge(label = "当前操作", color = HDSkyGold)
                    }
                }
                // A blank status falls back to the waiting text, so source "app" with status ""
                // reads "APP · 等待操作".
                Text(
                    text = "${sourceLabel(player.source)} · ${player.status.ifBlank { "等待操作" }}",
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The bet has no weight, so it is measured at its natural width and the weighted
            // column shrinks to fit.
            Text(
                text = formatNumber(player.bet),
                color = HDSkyText,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun OrderBadge(order: Int, current: Boolean) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(HDSkyBackground.copy(alpha = 0.35f))
            .border(
                width = 1.dp,
                color = if (current) HDSkyGold else HDSkyMuted.copy(alpha = 0.22f),
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Only a positive order shows a number, so 3 shows "3" while 0 or a negative value shows a
        // dash.
        Text(
            text = if (order > 0) order.toString() else "—",
            color = if (current) HDSkyGold else HDSkyMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun StatusBadge(label: String, color: Color) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = 0.11f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/**
 * The title joins an optional source icon, an optional self prefix and the name, so source "web",
 * isSelf true and name "p1" give "🌐 你 · p1". Telegram and unknown sources get no icon.
 */
private fun playerTitle(player: GamePlayer): String =
    "${when (player.source) {
        "app" -> "📱 "
        "web" -> "🌐 "
        else -> ""
    }}${if (player.isSelf) "你 · " else ""}${player.name}"

/**
 * Unknown non-blank sources are shown as they stand, while a blank source is shown as "TG", the
 * same as telegram.
 */
private fun sourceLabel(source: String): String =
    when (source) {
        "telegram" -> "TG"
        "app" -> "APP"
        "web" -> "网页"
        else -> source.ifBlank { "TG" }
    }

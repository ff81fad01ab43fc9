/*
 * Renders a compact card from one GameSnapshot for the showhand game: a heading with round and
 * either street or phase, a line of pot and bet figures, an optional confirmation line, the
 * caller's hidden-card status and up to eight player rows. Everything is read from the snapshot
 * passed in, and no state is kept here.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.screens.gamePhaseLabel

@Composable
fun MiniShowhandInfo(game: GameSnapshot) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = HDSkyBackground.copy(alpha = 0.38f),
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The street counter shows once streetNo is positive, so streetNo 2 with streetCount 5
            // gives 第 2/5 轮. At 0 or below, the label from gamePhaseLabel for the phase is shown
            // instead.
            Text(
                "梭哈 #${game.roundId} · ${
                    if (game.streetNo > 0) "第 ${game.streetNo}/${game.streetCount} 轮" else gamePhaseLabel(game.phase)
                }",
                color = HDSkyGold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "奖池 ${game.pot.formatNumber()} · 底注 ${game.amount.formatNumber()} · 当前下注 ${game.currentBet.formatNumber()}",
                color = HDSkyText,
                fontSize = 10.sp,
            )
            // Confirmation progress appears only while showhandActive is set.
            if (game.showhandActive) {
                Text(
                    "梭哈进行中 · 已确认 ${game.showhandConfirmed}/${game.showhandRequired}",
                    color = HDSkyGold,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // If selfSeen is true but hand is blank, placeholder text stands in for the cards; the
            // colour also follows selfSeen.
            Text(
                if (game.selfSeen) "你的暗牌：${game.hand.ifBlank { "已查看" }} 👀" else "你的暗牌：尚未查看 🙈",
                color = if (game.selfSeen) HDSkyMint else HDSkyMuted,
                fontSize = 10.sp,
            )
            // Only the first eight players get rows; any further players are dropped with no
            // overflow marker.
            game.players.take(8).forEach { player ->
                val status = player.status.ifBlank {
                    // A blank status falls back to a label chosen by folded.
                    if (player.folded) "已弃牌" else "等待操作"
                }
                // maxLines = 1 keeps each row on one line, so a long name cannot make the card
                // taller.
                Text(
                    "${player.order}. ${player.name}${if (player.isSelf) "（你）" else ""} ${if (player.seen) "👀" else "🙈"} · 投入 ${player.bet.formatNumber()} · $status",
                    color = if (player.isSelf) HDSkyCyan else HDSkyMuted,
                    fontSize = 9.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

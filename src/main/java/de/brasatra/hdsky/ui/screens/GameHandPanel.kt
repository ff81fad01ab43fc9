/*
 * Draws the local player's hand as a rounded panel with a header row (title and total), the cards
 * through PlayingCardHand at hero size, and a status line. One status string drives both the text
 * and the colour. It is picked from game fields in priority order, and keyword matches on it
 * choose danger, gold or cyan for the border and header. Gold also raises the shadow.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft

@Composable
fun GameHandPanel(kind: GameKind, game: GameSnapshot, animateSelfAction: Boolean = false) {
    // Face-down backs are drawn only while no card is known. For example, empty cards with
    // selfCardCount 3 give three backs, and any known card drops hiddenCount to 0.
    val hiddenCount = if (game.cards.isEmpty()) game.selfCardCount else 0
    val handTitle = if (kind == GameKind.ZHAJINHUA) "我的牌面" else "我的手牌"
    // Unseen Zhajinhua hands always show the "not looked" label first
    val status = when {
        kind == GameKind.ZHAJINHUA && !game.selfSeen -> "未看牌"
        game.handStatus.isNotBlank() -> game.handStatus
        game.selfTotal.isNotBlank() -> "${game.selfTotal} 点"
        else -> "等待发牌"
    }
    // Matching is by substring, so one status can be both hot and danger. Danger then wins the
    // accent because it is checked first.
    val hot = status.contains("豹子") || status.contains("同花顺") || status.contains("5 小") || status.contains("十点半")
    val danger = status.contains("爆牌")
    val accent = when {
        danger -> HDSkyDanger
        hot -> HDSkyGold
        else -> HDSkyCyan
    }
    // For TENHALF the header shows the numeric total even when handStatus has text, so header and
    // footer can differ. Other kinds repeat the status.
    val headerTotal = if (kind == GameKind.TENHALF && game.selfTotal.isNotBlank()) "${game.selfTotal} 点" else status
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.94f),
        shadowElevation = if (hot) 8.dp else 2.dp,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.65f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(handTitle, color = HDSkyCyan, fontWeight = FontWeight.Bold)
                Text(headerTotal, color = accent, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
            PlayingCardHand(
                cards = game.cards,
                hiddenCount = hiddenCount,
                size = PlayingCardSize.HERO,
                animate = animateSelfAction
            )
            // Only a bust gets the danger colour here. Hot hands keep the muted colour and show
            // gold only in the header and border.
            Text(status, color = if (danger) HDSkyDanger else HDSkyMuted, fontSize = 11.sp)
        }
    }
}

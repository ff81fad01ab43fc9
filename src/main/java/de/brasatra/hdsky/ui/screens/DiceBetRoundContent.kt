/*
 * Shows a one-row summary of a dice betting round, with a weighted left column holding the round
 * title and any placed bets, and a status text on the right. A null round is handled through safe
 * calls, so it falls back to placeholder text and the waiting status.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.DiceCurrentRound
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber

@Composable
fun DiceBetRoundContent(round: DiceCurrentRound?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column all the width left over after the status text, so a long
        // title is ellipsized instead of pushing the status out of the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("当前下注主题", color = HDSkyCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(
                round?.title ?: "尚未读取到开放主题",
                color = HDSkyText, fontSize = 10.sp, overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            val myBets = round?.myBets
            // Existing bets take priority over the not-yet-bet hint; two bets read as "已下注：<label>
            // <amount> · <label> <amount>". When there are no bets and betting is closed or the
            // round is null, this line is left out.
            if (!myBets.isNullOrEmpty()) {
                Text(
                    "已下注：${myBets.joinToString(" · ") { "${it.kind.label} ${formatNumber(it.amount)}" }}",
                    color = HDSkyGold, fontSize = 10.sp, overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            } else if (round?.canBet == true) {
                Text("本轮尚未下注", color = HDSkyMuted, fontSize = 10.sp)
            }
        }
        Text(
            when {
                // Comparing with true makes a null round behave like a closed one, so both show
                // the waiting label in the muted color.
                round?.canBet == true -> "开放下注"
                else -> "等待开奖"
            },
            color = if (round?.canBet == true) HDSkyCyan else HDSkyMuted,
            fontSize = 10.sp
        )
    }
}

/*
 * Shows a settlement dialog for one game history entry that counts down and closes itself, and
 * provides helpers to spot winner lines and to find the settlement for a round. The countdown and
 * the confirm button both close through one guard, so the caller's onDismiss runs at most once per
 * entry id. All state is keyed on entry.id, so a new entry restarts the countdown.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvButton

import kotlinx.coroutines.delay

// 结算弹窗自动关闭前的倒计时秒数
const val SETTLEMENT_AUTO_DISMISS_SECONDS = 6

@Composable
fun GameSettlementDialog(entry: GameHistoryEntry, onDismiss: () -> Unit) {
    // Keyed on entry.id, so a different entry resets the count to SETTLEMENT_AUTO_DISMISS_SECONDS,
    // while recomposing with the same entry keeps the current value.
    var remainingSeconds by remember(entry.id) { mutableIntStateOf(SETTLEMENT_AUTO_DISMISS_SECONDS) }
    // Shared by the timer and the button; after the first close, later calls to dismissOnce do
    // nothing.
    val closed = remember(entry.id) { mutableStateOf(false) }
    // Lets the long-running effect call the newest onDismiss passed in, rather than the one
    // captured when the effect started.
    val latestOnDismiss by rememberUpdatedState(onDismiss)
    fun dismissOnce() {
        if (!closed.value) {
            closed.value = true
            latestOnDismiss()
        }
    }
    // Restarts only when entry.id changes. Six one-second waits take the label from 6 down to 0,
    // and then the dialog closes. If the dialog leaves composition first, the coroutine is
    // cancelled and never dismisses.
    LaunchedEffect(entry.id) {
        repeat(SETTLEMENT_AUTO_DISMISS_SECONDS) {
            delay(1_000L)
            remainingSeconds = (remainingSeconds - 1).coerceAtLeast(0)
        }
        dismissOnce()
    }
    // The empty onDismissRequest, together with back and outside dismissal turned off, means only
    // the timer or the button can close the dialog.
    TvAlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text(if (entry.participated) "参与牌局结算" else "观战牌局结算", color = HDSkyGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(entry.title, color = if (isSettlementWinnerLine(entry.title)) HDSkyGold else HDSkyText, fontWeight = FontWeight.ExtraBold)
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 390.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(entry.summary, color = HDSkyCyan, fontWeight = FontWeight.Bold)
                entry.details.forEach { line ->
                    val winnerLine = isSettlementWinnerLine(line)
                    // Winner lines are gold and extra bold. The "玩家明细" heading is gold at normal
                    // weight, and every other line is muted.
                    Text(
                        line,
                        color = if (line == "玩家明细" || winnerLine) HDSkyGold else HDSkyMuted,
                        fontSize = 12.sp,
                        fontWeight = if (winnerLine) FontWeight.ExtraBold else FontWeight.Normal
                    )
                }
            }
        },
        confirmButton = {
            TvButton(onClick = { dismissOnce() }) {
                Text("确认（$remainingSeconds 秒后自动关闭）")
            }
        }
    )
}

/**
 * Plain substring test, so a trophy anywhere in the text marks the line.
 */
fun isSettlementWinnerLine(text: String): Boolean = text.contains("🏆")

/** 按轮次查找对应结算记录，跳过当前已显示的记录。 */
fun settlementForRound(entries: List<GameHistoryEntry>, roundId: Long, shownId: String): GameHistoryEntry? {
    // Round ids of zero or less never match any entry.
    if (roundId <= 0L) return null
    // For round 42, an id ending in "-42" or a title containing "#42" not followed by a digit
    // matches; the first in list order wins.
    return entries.firstOrNull { it.id != shownId && (it.id.endsWith("-$roundId") || Regex("#$roundId(?!\\d)").containsMatchIn(it.title)) }
}

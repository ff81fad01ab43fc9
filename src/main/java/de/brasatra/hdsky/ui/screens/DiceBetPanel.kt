/*
 * Renders a dice betting panel from a DiceForumUiState and reports every user action back through
 * callbacks. Apart from the confirm-dialog flag and field focus flags, it keeps no state of its
 * own. DiceBetPanel turns the enabled kinds and their raw amount strings into bet lines and a
 * total through selectedLines, lays out one DiceBetCell per DiceBetKind, and sends a manual bet
 * only after a confirmation dialog. A second section drives auto-betting: the rounds field, the
 * start/pause and stop buttons, and per-kind pause-on-hit checkboxes. Text fields pass raw strings
 * upward, and only selectedLines parses them into numbers.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceBetLine
import de.brasatra.hdsky.model.DiceBetLineStatus
import de.brasatra.hdsky.model.DiceBetResult
import de.brasatra.hdsky.model.DiceForumUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvCheckbox
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * Every edit leaves through a callback and comes back only as a new state. A field or checkbox
 * changes on screen only after the caller updates DiceForumUiState and this panel recomposes.
 */
@Composable
fun DiceBetPanel(
    state: DiceForumUiState,
    onToggle: (DiceBetKind) -> Unit,
    onAmountChange: (DiceBetKind, String) -> Unit,
    onSubmit: () -> Unit,
    onRoundsChange: (String) -> Unit,
    onTogglePause: (DiceBetKind) -> Unit,
    onStartAutoBet: () -> Unit,
    onPauseAutoBet: () -> Unit,
    onStopAutoBet: () -> Unit
) {
    // This is held with remember, so the dialog survives recomposition. It is not kept across
    // configuration changes, as rememberSaveable would do.
    var confirming by remember { mutableStateOf(false) }
    // Both values are rebuilt on every recomposition. If 小 is enabled with "100" and 大 is enabled
    // with "abc", the lines are 100 and 0 and the total is 100.
    val selected = selectedLines(state)
    val total = selected.sumOf { it.amount }
    // A null round means no round is loaded. Every check uses round?.canBet == true, so null
    // counts as not open for betting.
    val round = state.currentRound
    val auto = state.autoBet
    val autoLocked = auto.configLocked
    // An unknown or empty status falls back to a hint about the rounds setting, where autoRounds 0
    // means the run is unlimited.
    val autoStatusText = when (auto.status) {
        "RUNNING" -> "VPS 运行中"
        "PAUSED" -> "VPS 已暂停"
        "STOPPED" -> "已停止"
        "COMPLETED" -> "已完成"
        "ERROR" -> "异常暂停"
        else -> if (state.autoRounds == 0) "空/0=无限" else "按轮次提交"
    }
    // PAUSED and ERROR both offer to resume. The button's onClick is chosen separately, by
    // auto.running rather than by this status string.
    val autoActionText = when (auto.status) {
        "RUNNING" -> "暂停"
        "PAUSED", "ERROR" -> "继续自动下注"
        else -> "开始自动下注"
    }
    // The border turns gold only while the current round accepts bets.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.98f),
        border = BorderStroke(1.dp, if (round?.canBet == true) HDSkyGold.copy(alpha = 0.48f) else HDSkyLine)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("本轮下注", modifier = Modifier.weight(1f), color = HDSkyGold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Site magic takes priority when it is known. Otherwise the label shows the round
                // state, or 等待 without a round. For example, a null siteMagic and a round with
                // canBet false gives 已开奖.
                Text(
                    text = state.siteMagic?.let { "魔力 ${formatNumber(it.toLong())}" } ?: if (round != null) if (round.canBet) "开放" else "已开奖" else "等待",
                    color = if (round?.canBet == true) HDSkyCyan else HDSkyMuted,
                    fontSize = 10.sp
                )
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(11.dp),
                color = HDSkyBackground.copy(alpha = 0.42f),
                border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.34f))
            ) {
                DiceBetRoundContent(round)
            }
            // chunked(2) pairs the kinds into rows. If the count is odd, the last row holds one
            // cell, and its weight(1f) makes it span the full width.
            DiceBetKind.values().toList().chunked(2).forEach { rowKinds ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    rowKinds.forEach { kind ->
                        DiceBetCell(
                            modifier = Modifier.weight(1f),
                            kind = kind,
                            checked = state.betEnabled[kind] == true,
                            amount = state.betAmounts[kind].orEmpty(),
                            enabled = !state.betting && !autoLocked && round?.canBet == true,
                            onToggle = { onToggle(kind) },
                            onAmountChange = { onAmountChange(kind, it) }
                        )
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "合计 ${formatNumber(total)}",
                    modifier = Modifier.weight(1f),
                    color = if (total > 0) HDSkyGold else HDSkyMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // This button only opens the dialog, and onSubmit is called from the dialog's
                // confirm button. If kinds are selected but every amount parses to 0, the total is
                // 0 and the button stays disabled.
                TvButton(
                    onClick = { confirming = true },
                    enabled = !state.betting && !state.autoBet.running && selected.isNotEmpty() && total > 0,
                    modifier = Modifier.height(38.dp),
                    contentPadding = ButtonDefaults.TextButtonContentPadding,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold)
                ) {
                    // While state.betting is true, a spinner replaces the label, and the button is
                    // disabled by the same flag.
                    if (state.betting) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = HDSkyBackground)
                        Text("  提交中", fontSize = 11.sp)
                    } else {
                        Text("本页投注", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            if (state.betResults.isNotEmpty()) {
                // All results go on one line joined by " · " and are cut with an ellipsis when
                // they do not fit.
                Text(text = state.betResults.joinToString(" · ") { "${it.line.kind.label} ${betStatusLabel(it)}" }, color = HDSkyMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(modifier = Modifier.fillMaxWidth().height(1.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("自动下注", color = HDSkyCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The status is highlighted while the run is either running or paused.
                Text(autoStatusText, color = if (auto.running || auto.paused) HDSkyGold else HDSkyMuted, fontSize = 10.sp, modifier = Modifier.padding(start = 7.dp))
                Spacer(modifier = Modifier.weight(1f))
                Text("小/大 1.29 · 顺子 7.8 · 豹子 33", color = HDSkyMuted, fontSize = 9.sp)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // An autoRounds of 0 or less shows as an empty field with the "0" placeholder. So
                // a stored 0 and the unlimited hint look the same.
                AutoRoundsField(value = state.autoRounds.takeIf { it > 0 }?.toString().orEmpty(), onValueChange = onRoundsChange, enabled = !autoLocked)
                // A totalRounds of 0 or less is treated as unlimited. For example, 3 completed
                // rounds show as "3/∞ 轮".
                Text(
                    text = if (auto.totalRounds > 0) "${auto.completedRounds}/${auto.totalRounds} 轮" else "${auto.completedRounds}/∞ 轮",
                    color = HDSkyMuted,
                    fontSize = 10.sp,
                    modifier = Modifier.weight(1f)
                )
                // While a manual bet is being submitted, this button stays usable only if
                // auto-betting is running. That way a running job can still be paused.
                TvButton(
                    onClick = if (auto.running) onPauseAutoBet else onStartAutoBet,
                    modifier = Modifier.height(38.dp),
                    enabled = !state.betting || auto.running,
                    contentPadding = ButtonDefaults.TextButtonContentPadding,
                    colors = ButtonDefaults.buttonColors(containerColor = if (auto.running) HDSkyGold else HDSkyCyan)
                ) {
                    Text(autoActionText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // Stop appears only while the configuration is locked, which is also when the
                // cells, rounds field and pause checkboxes are disabled.
                if (autoLocked) {
                    TvTextButton(onClick = onStopAutoBet) {
                        Text("停止", fontSize = 10.sp)
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("命中暂停", color = HDSkyMuted, fontSize = 10.sp, modifier = Modifier.width(52.dp))
                // Each kind gets its own equal-weight checkbox column in a single row, after a
                // fixed-width label.
                DiceBetKind.values().forEach { kind ->
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        TvCheckbox(
                            checked = kind in state.autoPauseKinds,
                            onCheckedChange = { onTogglePause(kind) },
                            enabled = !autoLocked,
                            modifier = Modifier.size(28.dp),
                            colors = CheckboxDefaults.colors(checkedColor = HDSkyCyan)
                        )
                        Text(kind.label, color = HDSkyText, fontSize = 10.sp)
                    }
                }
            }
            // The message line is hidden when it is blank. It turns gold when the run is paused or
            // in error.
            if (auto.message.isNotBlank()) {
                Text(
                    text = auto.message,
                    color = if (auto.paused || auto.status == "ERROR") HDSkyGold else HDSkyMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
    // The dialog reads the same selected list and total that the button checked.
    if (confirming) {
        // A dismiss request is ignored while betting, so the dialog cannot close mid-submission
        // through a back press or an outside tap.
        TvAlertDialog(
            onDismissRequest = { if (!state.betting) confirming = false },
            confirmButton = {
                TvButton(
                    onClick = {
                        onSubmit()
                        confirming = false
                    },
                    enabled = !state.betting
                ) { Text("提交") }
            },
            dismissButton = {
                TvTextButton(onClick = { confirming = false }, enabled = !state.betting) { Text("取消") }
            },
            title = { Text("确认下注") },
            text = {
                Text(
                    text = selected.joinToString("、") { "${it.kind.label} ${formatNumber(it.amount)}" } +
                        "\n\n将按顺序分 ${selected.size} 次回帖，总金额 ${formatNumber(total)}。"
                )
            }
        )
    }
}

@Composable
private fun AutoRoundsField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean
) {
    // This flag only drives the cyan border. Focus is ignored while the field is disabled.
    var focused by remember { mutableStateOf(false) }
    Column(modifier = Modifier.width(76.dp).height(46.dp)) {
        Text(
            text = "轮数",
            color = HDSkyMuted,
            fontSize = 9.sp,
            lineHeight = 10.sp,
            modifier = Modifier.padding(start = 7.dp, bottom = 2.dp)
        )
        // The raw text is passed upward unfiltered. The number keyboard only suggests digits, so
        // the caller decides how to turn the text into autoRounds.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = LocalTextStyle.current.copy(
                color = if (enabled) HDSkyText else HDSkyMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp
            ),
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .onFocusChanged { focused = it.isFocused }
                .border(BorderStroke(1.dp, if (focused && enabled) HDSkyCyan else HDSkyLine), RoundedCornerShape(9.dp)),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The "0" placeholder matches the convention that an empty field and 0 both
                    // mean unlimited rounds.
                    if (value.isEmpty()) {
                        Text(text = "0", color = HDSkyMuted, fontSize = 12.sp)
                    }
                    inner()
                }
            }
        )
    }
}

@Composable
private fun DiceBetCell(
    modifier: Modifier,
    kind: DiceBetKind,
    checked: Boolean,
    amount: String,
    enabled: Boolean,
    onToggle: () -> Unit,
    onAmountChange: (String) -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // The font shrinks so long amounts fit the fixed 74.dp field. For example, "12345678" has
    // length 8 and gets 9.sp. The placeholder uses the same size.
    val amountFontSize = when {
        amount.length >= 10 -> 8.sp
        amount.length >= 8 -> 9.sp
        amount.length >= 6 -> 10.sp
        else -> 11.sp
    }
    Row(
        modifier = modifier.height(46.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox reports only a toggle and ignores the new checked value, so the caller
        // flips betEnabled itself.
        TvCheckbox(
            checked = checked,
            onCheckedChange = { onToggle() },
            enabled = enabled,
            modifier = Modifier.size(28.dp),
            colors = CheckboxDefaults.colors(checkedColor = HDSkyCyan)
        )
        Text(
            text = kind.label,
            color = HDSkyText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(29.dp)
        )
        // Amounts go upward exactly as typed. Text that is not numeric is kept in state and only
        // becomes 0 in selectedLines.
        BasicTextField(
            value = amount,
            onValueChange = onAmountChange,
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = LocalTextStyle.current.copy(
                color = if (enabled) HDSkyText else HDSkyMuted,
                fontSize = amountFontSize,
                textAlign = TextAlign.End
            ),
            modifier = Modifier
                .width(74.dp)
                .height(44.dp)
                .onFocusChanged { focused = it.isFocused }
                .border(BorderStroke(1.dp, if (focused && enabled) HDSkyCyan else HDSkyLine), RoundedCornerShape(12.dp))
                .padding(horizontal = 6.dp, vertical = 0.dp),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder is drawn under the inner field in the same end-aligned box,
                    // so typed text lines up where the hint was.
                    if (amount.isEmpty()) {
                        Text("金额", color = HDSkyMuted, fontSize = amountFontSize, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth())
                    }
                    inner()
                }
            }
        )
    }
}

/**
 * This is an exhaustive when expression over the enum. Adding a new DiceBetLineStatus constant
 * will not compile until it has a label here.
 */
internal fun betStatusLabel(result: DiceBetResult): String =
    when (result.status) {
        DiceBetLineStatus.SUCCESS -> "成功"
        DiceBetLineStatus.SKIPPED -> "跳过"
        DiceBetLineStatus.FAILED -> "失败"
        DiceBetLineStatus.PENDING -> "处理中"
    }

// Enabled kinds in declaration order; a missing or unparsable amount counts as 0.
private fun selectedLines(state: DiceForumUiState): List<DiceBetLine> =
    DiceBetKind.values().mapNotNull { kind ->
        if (state.betEnabled[kind] == true) {
            // toLongOrNull rejects blanks, decimals such as "1.5" and digits beyond the Long
            // range. Such a kind still produces a line, which appears in the dialog with amount 0.
            DiceBetLine(kind, state.betAmounts[kind].orEmpty().toLongOrNull() ?: 0L)
        } else {
            // Disabled kinds are dropped, so they neither count toward the total nor appear in the
            // confirmation text.
            null
        }
    }

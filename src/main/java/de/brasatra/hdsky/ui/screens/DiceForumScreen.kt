/*
 * Renders a dice-betting forum screen entirely from one DiceForumUiState and passes every user
 * action out through callbacks, so it keeps no state of its own beyond the snackbar host.
 * DiceForumScreen chooses one body from cookieStatus and loading: a loading card, a
 * cookie-required card, a service-error card, or DiceContent. DiceContent stacks the bet panel, up
 * to ten round records and the per-kind streak statistics in one LazyColumn. Message and error
 * strings are shown once as snackbars and then cleared through the consume callbacks, so the
 * caller must reset them to null before the same text can appear again.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceForumUiState
import de.brasatra.hdsky.model.DiceRoundRecord
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.showAppSnackbar
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvIconButton

/**
 * Entry composable: state flows in and events flow out through the lambdas, so every change to
 * bets, rounds or auto-betting is applied by the caller and comes back as a new state.
 */
@Composable
fun DiceForumScreen(
    state: DiceForumUiState,
    onBack: () -> Unit,
    onOpenResources: () -> Unit,
    onRefresh: () -> Unit,
    onToggleBet: (DiceBetKind) -> Unit,
    onAmountChange: (DiceBetKind, String) -> Unit,
    onSubmitBets: () -> Unit,
    onAutoRoundsChange: (String) -> Unit,
    onToggleAutoPause: (DiceBetKind) -> Unit,
    onStartAutoBet: () -> Unit,
    onPauseAutoBet: () -> Unit,
    onStopAutoBet: () -> Unit,
    onConsumeMessage: () -> Unit,
    onConsumeError: () -> Unit
) {
    // Remembered so the host and any snackbar it is showing survive recomposition; both the
    // message and the error effects post to this one host.
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the message value, so the effect restarts only when the text changes.
    // onConsumeMessage runs only after showAppSnackbar returns. If a new message arrives first,
    // this coroutine is cancelled and the earlier message is never consumed.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHostState.showAppSnackbar(it)
            onConsumeMessage()
        }
    }
    // A separate effect keyed on the error, so a pending message and a pending error are tracked
    // independently and neither cancels the other.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showAppSnackbar(it)
            onConsumeError()
        }
    }
    // Routes the system back gesture to the same onBack as the header arrow, so both exits behave
    // the same way.
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            DiceForumHeader(state = state, onBack = onBack, onRefresh = onRefresh)
            // Order matters. The full-screen loading card appears only while the status is still
            // UNKNOWN. A READY status with loading true falls through to DiceContent, which
            // handles an empty record list itself.
            if (state.cookieStatus == "UNKNOWN" && state.loading) {
                LoadingCard()
            } else if (state.cookieStatus == "NOT_CONFIGURED" || state.cookieStatus == "EXPIRED") {
                CookieRequiredCard(expired = state.cookieStatus == "EXPIRED", onOpenResources = onOpenResources)
            } else if (state.cookieStatus == "ERROR" && state.records.isEmpty()) {
                DiceServiceErrorCard(onRefresh = onRefresh)
            } else {
                DiceContent(
                    state = state,
                    onToggleBet = onToggleBet,
                    onAmountChange = onAmountChange,
                    onSubmitBets = onSubmitBets,
                    onAutoRoundsChange = onAutoRoundsChange,
                    onToggleAutoPause = onToggleAutoPause,
                    onStartAutoBet = onStartAutoBet,
                    onPauseAutoBet = onPauseAutoBet,
                    onStopAutoBet = onStopAutoBet
                )
            }
        }
        // Placed after the Column inside the Box so it draws on top of the content, pinned to the
        // bottom edge.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp)
        )
    }
}

/**
 * Top bar with back and refresh buttons and a subtitle that sums up the connection state.
 */
@Composable
private fun DiceForumHeader(
    state: DiceForumUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = HDSkyPanel.copy(alpha = 0.98f),
        border = BorderStroke(1.dp, HDSkyLine)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no contentDescription, so accessibility services get no label for this
            // button.
            TvIconButton(onClick = onBack) { Icon(painter = backIcon(), contentDescription = null) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("掷骰子", color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                // sessionExpired is checked before cookieStatus and wins over it. For example,
                // sessionExpired true with status READY still shows the cookie warning, in gold
                // instead of muted.
                val subtitle = when {
                    state.sessionExpired -> "Cookie 未设置或已失效"
                    state.cookieStatus == "READY" -> "VPS 中转 · 原生开奖记录"
                    state.cookieStatus == "ERROR" -> "VPS 骰子接口异常"
                    else -> "等待 VPS 读取论坛"
                }
                Text(subtitle, color = if (state.sessionExpired) HDSkyGold else HDSkyMuted, fontSize = 10.sp)
            }
            // Disabled while a refresh is running, which stops repeated taps from sending
            // overlapping refresh requests.
            TvIconButton(onClick = onRefresh, enabled = !state.refreshing) { Icon(painter = refreshIcon(), contentDescription = null) }
        }
    }
}

/**
 * Full-screen prompt shown when no usable cookie exists; expired switches the title and body text
 * between the not-set and expired cases.
 */
@Composable
private fun CookieRequiredCard(expired: Boolean, onOpenResources: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(18.dp), contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.45f))
        ) {
            Column(
                Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    if (expired) "HDSKY Cookie 已失效" else "需要 HDSKY Cookie",
                    color = HDSkyGold,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    if (expired) "请在资源页面重新设置 Cookie，VPS 才能继续读取开奖记录和完成下注。" else "VPS 会使用资源页面保存的 Cookie 读取开奖记录和完成下注，手机不会直连论坛。",
                    color = HDSkyMuted,
                    fontSize = 12.sp
                )
                // Only leads to the resources screen; nothing here reloads the status after the
                // user comes back.
                TvButton(onClick = onOpenResources, colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)) {
                    Text("前往资源页设置", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Main scrolling body. Its item order is always bet panel, then records or loading, then
 * statistics.
 */
@Composable
private fun DiceContent(
    state: DiceForumUiState,
    onToggleBet: (DiceBetKind) -> Unit,
    onAmountChange: (DiceBetKind, String) -> Unit,
    onSubmitBets: () -> Unit,
    onAutoRoundsChange: (String) -> Unit,
    onToggleAutoPause: (DiceBetKind) -> Unit,
    onStartAutoBet: () -> Unit,
    onPauseAutoBet: () -> Unit,
    onStopAutoBet: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The bet panel is always the first item, even while records are loading, so bet controls
        // stay usable.
        item {
            DiceBetPanel(
                state = state,
                onToggle = onToggleBet,
                onAmountChange = onAmountChange,
                onSubmit = onSubmitBets,
                onRoundsChange = onAutoRoundsChange,
                onTogglePause = onToggleAutoPause,
                onStartAutoBet = onStartAutoBet,
                onPauseAutoBet = onPauseAutoBet,
                onStopAutoBet = onStopAutoBet
            )
        }
        // The inline loader appears only when there are no records yet. A reload with rows already
        // present keeps the rows and the header visible.
        if (state.loading && state.records.isEmpty()) {
            item { LoadingCard() }
        } else {
            item { DiceRecordsHeader() }
            // Shows at most the first ten records. LazyColumn keys must be unique, so topicId must
            // not repeat among those ten.
            items(state.records.take(10), key = { it.topicId }) { record -> DiceRecordRow(record) }
        }
        // Statistics come last and are rendered even when no records are loaded, falling back to
        // zero streaks.
        item { DiceStatisticsCard(state = state) }
    }
}

/**
 * rememberVectorPainter caches the painter across recompositions rather than rebuilding it on
 * every frame.
 */
@Composable
private fun backIcon() = rememberVectorPainter(Icons.AutoMirrored.Filled.ArrowBack)

@Composable
private fun refreshIcon() = rememberVectorPainter(Icons.Filled.Refresh)

@Composable
private fun DiceRecordsHeader() {
    Text("开奖记录", color = HDSkyGold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/**
 * Shown only for an ERROR status with no records; its button calls the same onRefresh as the
 * header.
 */
@Composable
private fun DiceServiceErrorCard(onRefresh: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(18.dp), contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.45f))
        ) {
            Column(
                Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("VPS 骰子接口暂时不可用", color = HDSkyGold, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("这不是 Cookie 设置状态，请确认 VPS 已更新骰子接口后重试。", color = HDSkyMuted, fontSize = 12.sp)
                TvButton(onClick = onRefresh, colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)) {
                    Text("重试", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Used both as the full-screen placeholder and as an inline list item, so it fills the width but
 * does not take a fixed height.
 */
@Composable
private fun LoadingCard() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.padding(4.dp), color = HDSkyCyan, strokeWidth = 2.dp)
        Text("正在读取 VPS 返回的开奖记录…", color = HDSkyMuted, fontSize = 12.sp)
    }
}

/**
 * One round: title, dice and time, the user's own bets with profit or loss, and the result label
 * on the right.
 */
@Composable
private fun DiceRecordRow(record: DiceRoundRecord) {
    // Copied into a local so the null check below smart-casts it to Long for the comparison and
    // the formatting.
    val profitLoss = record.profitLoss
    // Each bet becomes its kind label plus the formatted amount, joined with " · ". It is built
    // even when profitLoss is null and the line is not shown.
    val betSummary = record.myBets.joinToString(" · ") { it.kind.label + " " + formatNumber(it.amount) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = HDSkyPanel.copy(alpha = 0.82f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.75f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("🎲", fontSize = 22.sp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    record.title,
                    color = HDSkyText,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Blank dice or time values are dropped before joining. If both are blank, the
                // fixed placeholder text is shown instead of an empty line.
                Text(
                    listOfNotNull(record.dice.takeIf { it.isNotBlank() }, record.at.takeIf { it.isNotBlank() }).joinToString(" · ")
                        .ifBlank { "论坛开奖记录" },
                    color = HDSkyMuted,
                    fontSize = 10.sp
                )
                // The bet line appears only when profitLoss is known. Zero counts as a gain, so it
                // uses the mint colour.
                if (profitLoss != null) {
                    Text(
                        "下注 $betSummary · 盈亏 ${profitLossText(profitLoss)}",
                        color = if (profitLoss >= 0L) HDSkyMint else HDSkyDanger,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // The result label is always mint, whatever the user's profit or loss.
            Text(record.result.label, color = HDSkyMint, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Adds a plus sign for zero and positive values, so 0 becomes "+" followed by formatNumber(0).
 * Negative values are returned as formatNumber renders them.
 */
private fun profitLossText(value: Long): String {
    val formatted = formatNumber(value)
    return if (value >= 0L) "+$formatted" else formatted
}

/**
 * Per-kind count of rounds since each bet kind last came up, plus how many records back that count
 * was checked.
 */
@Composable
private fun DiceStatisticsCard(state: DiceForumUiState) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.94f),
        border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.35f))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text("🎲 HDSky 当前未出轮数", color = HDSkyGold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // One row for each DiceBetKind, in enum declaration order.
            DiceBetKind.values().forEach { kind ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(kind.label, modifier = Modifier.weight(1f), color = HDSkyText, fontSize = 12.sp)
                    // exactKinds marks kinds whose last appearance was found in history, giving an
                    // exact count. Other kinds, including ones missing from the map, read as a
                    // lower bound.
                    val suffix = if (state.statistics.exactKinds[kind] == true) "已连续 " else "至少连续 "
                    // A kind missing from missingStreaks shows 0, so a row never ends up without a
                    // number.
                    Text("$suffix${state.statistics.missingStreaks[kind] ?: 0} 轮未出", color = HDSkyMuted, fontSize = 12.sp)
                }
            }
            // The note in parentheses is appended only when historyComplete is false, meaning some
            // kind's streak is still a lower bound.
            Text(
                "VPS 已逐页校验 ${state.statistics.historyCount} 条开奖记录" + if (state.statistics.historyComplete) "" else "（部分类型尚未追溯到上次开出）",
                color = HDSkyMuted,
                fontSize = 10.sp
            )
        }
    }
}

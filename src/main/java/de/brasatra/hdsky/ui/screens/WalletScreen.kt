/*
 * Builds a TV-oriented Compose wallet page with a balance header, a magic/silver exchange form, a
 * silver transfer form, a button that opens the full ledger, and up to five recent ledger rows.
 * WalletScreen keeps every form field in rememberSaveable state and passes raw digit strings to
 * its callbacks. Exchange goes through a local confirmation dialog before onExchange runs.
 * Transfer calls onTransferPreview straight away, and TransferDialog is a separate composable for
 * showing the resulting TransferPreview. PortalUiState.busy disables the submit buttons, and
 * authenticated gates only the ledger button.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.TransferPreview
import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.model.WalletLedgerPage
import de.brasatra.hdsky.model.formatLedgerTime
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * Stateful entry point. onExchange receives the direction key ("yin" or "mo") and the amount
 * string. onTransferPreview receives the UID and amount strings. loadLedger is forwarded unchanged
 * to WalletLedgerScreen together with a page key.
 */
@Composable
fun WalletScreen(
    state: PortalUiState,
    onRefresh: () -> Unit,
    onExchange: (String, String) -> Unit,
    onTransferPreview: (String, String) -> Unit,
    loadLedger: suspend (WalletLedgerFilter, Long?) -> WalletLedgerPage
) {
    // Saveable, so an open ledger stays open after the activity is recreated.
    var showLedger by rememberSaveable { mutableStateOf(false) }

    // WalletLedgerScreen is composed in addition to the LazyColumn below, not instead of it.
    // Closing it only resets this flag.
    if (showLedger) {
        WalletLedgerScreen(load = loadLedger, onClose = { showLedger = false })
    }

    // Only "yin" and "mo" are ever assigned. "yin" is the 魔力换银元 (magic to silver) button and is
    // the default.
    var direction by rememberSaveable { mutableStateOf("yin") }
    var exchangeAmount by rememberSaveable { mutableStateOf("") }
    var transferUid by rememberSaveable { mutableStateOf("") }
    var transferAmount by rememberSaveable { mutableStateOf("") }
    // The exchange submit button only sets this flag. onExchange runs from the dialog's confirm
    // button further down.
    var exchangeConfirm by rememberSaveable { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            WalletHero(
                state = state,
                onRefresh = onRefresh
            )
        }
        item {
            SectionCard {
                // Null when the field is empty, "0", or beyond Long range. For example, "0" parses
                // to 0 and fails takeIf, so the submit button stays disabled.
                val positiveExchangeAmount = exchangeAmount.toLongOrNull()?.takeIf { it > 0 }
                Text("币魔互转")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    DirectionButton("魔力换银元", direction == "yin") { direction = "yin" }
                    DirectionButton("银元换魔力", direction == "mo") { direction = "mo" }
                }
                // Removing non-digits drops signs and separators, so "-1,200" becomes "1200". The
                // stored text therefore never holds a negative number.
                OutlinedTextField(
                    value = exchangeAmount,
                    onValueChange = { exchangeAmount = it.filter(Char::isDigit) },
                    label = { Text("兑换数目") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Needs both an idle state and a positive amount. A field with only zeros leaves
                // the button disabled.
                TvButton(
                    onClick = { exchangeConfirm = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy && positiveExchangeAmount != null
                ) {
                    Text(if (state.busy) "提交中…" else "提交")
                }
            }
        }
        item {
            // Same rule as the exchange amount, parsed on every recomposition from the saved
            // string.
            val positiveTransferAmount = transferAmount.toLongOrNull()?.takeIf { it > 0 }
            SectionCard {
                Text("银元转账")
                // The UID field also keeps digits only. Because of that, isNotBlank below means at
                // least one digit was typed.
                OutlinedTextField(
                    value = transferUid,
                    onValueChange = { transferUid = it.filter(Char::isDigit) },
                    label = { Text("收款人 HDSky UID") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = transferAmount,
                    onValueChange = { transferAmount = it.filter(Char::isDigit) },
                    label = { Text("转账金额") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Sends the unparsed strings. The Long check here decides only whether the button
                // is enabled, not what the callback receives.
                TvButton(
                    onClick = { onTransferPreview(transferUid, transferAmount) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy && positiveTransferAmount != null && transferUid.isNotBlank()
                ) {
                    Text(if (state.busy) "校验中…" else "提交")
                }
            }
        }
        // The only control gated on authentication. The exchange and transfer buttons check busy
        // alone.
        item {
            TvButton(
                onClick = { showLedger = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.authenticated
            ) {
                Text("查看完整账单")
            }
        }
        item {
            // The empty flag looks at the whole recent list, while take(5) limits the display to
            // its first five entries.
            ActivityCard("最近流水", Icons.Outlined.Savings, state.wallet.recent.isEmpty()) {
                state.wallet.recent.take(5).forEach { log ->
                    LedgerRow(log.label, log.time, log.amount)
                }
            }
        }
    }

    // The dialog is placed after the list so it composes on top of it. Confirm clears the flag
    // before calling onExchange, which sends the same raw exchangeAmount string.
    if (exchangeConfirm) {
        TvAlertDialog(
            onDismissRequest = { exchangeConfirm = false },
            confirmButton = {
                TvButton(
                    onClick = {
                        exchangeConfirm = false
                        onExchange(direction, exchangeAmount)
                    }
                ) { Text("确认提交") }
            },
            dismissButton = {
                TvTextButton(onClick = { exchangeConfirm = false }) { Text("取消") }
            },
            title = { Text("确认兑换") },
            text = {
                Text("确认提交 ${(exchangeAmount.toLongOrNull() ?: 0L).formatNumber()} 的${if (direction == "yin") "魔力兑换银元" else "银元兑换魔力"}？")
            }
        )
    }
}

/**
 * Header card with a refresh button, the silver balance in large gold text, and two small tiles
 * for magic and HDSky UID.
 */
@Composable
private fun WalletHero(
    state: PortalUiState,
    onRefresh: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.28f))
    ) {
        // The gradient is drawn with the same 26dp rounded shape as the Surface, so its corners
        // follow the card's border.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            MaterialTheme.colorScheme.primaryContainer,
                            HDSkyPanel,
                            HDSkyBackground
                        )
                    ),
                    RoundedCornerShape(26.dp)
                )
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "社区资产",
                        color = HDSkyText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "统一账本 · 实时同步",
                        color = HDSkyMuted,
                        fontSize = 12.sp
                    )
                }
                // The icon has no content description, so the button carries no spoken label.
                TvIconButton(onClick = onRefresh) {
                    Icon(Icons.Outlined.Refresh, contentDescription = null)
                }
            }
            Text("可用银元", color = HDSkyMuted, fontSize = 12.sp)
            Text(
                state.wallet.balance.formatNumber(),
                color = HDSkyGold,
                fontSize = 34.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Magic and the account are both nullable. Either one shows an em dash until it is
                // present.
                MiniBalance("站内魔力", state.wallet.magic?.formatNumber() ?: "—", HDSkyCyan)
                MiniBalance("HDSky UID", state.account?.hdskyUid?.toString() ?: "—", HDSkyText)
            }
        }
    }
}

/**
 * Needs RowScope for weight(1f), so the two tiles split the row width equally. The value is
 * limited to one line.
 */
@Composable
private fun RowScope.MiniBalance(label: String, value: String, accent: Color) {
    Surface(
        modifier = Modifier.weight(1f),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyBackground.copy(alpha = 0.38f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.55f))
    ) {
        Column(
            modifier = Modifier.padding(11.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(label, color = HDSkyMuted, fontSize = 11.sp)
            Text(
                value,
                color = accent,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

/**
 * Selected and unselected states use different button types. The selected one is filled cyan with
 * text in the background color. Both take weight(1f), so the pair always share the row evenly.
 */
@Composable
internal fun RowScope.DirectionButton(label: String, selected: Boolean, onClick: () -> Unit) {
    if (selected) {
        TvButton(
            onClick = onClick,
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)
        ) { Text(label, color = HDSkyBackground, fontSize = 12.sp) }
    } else {
        TvOutlinedButton(onClick = onClick, modifier = Modifier.weight(1f)) {
            Text(label, fontSize = 12.sp)
        }
    }
}

/**
 * Shows the icon and title, then either a placeholder or the caller's content. When empty is true,
 * content is never invoked.
 */
@Composable
private fun ActivityCard(
    title: String,
    icon: ImageVector,
    empty: Boolean,
    content: @Composable () -> Unit
) {
    SectionCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = HDSkyCyan)
            Text(title, color = HDSkyText, fontWeight = FontWeight.Bold)
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (empty) {
                Text(
                    if (title == "最近流水") "暂无银元流水" else "暂无兑换记录",
                    color = HDSkyMuted
                )
            } else {
                content()
            }
        }
    }
}

/**
 * Label and formatted time sit on the left and fill the free width. The signed amount sits on the
 * right, in mint when zero or above and in danger red when below zero.
 */
@Composable
fun LedgerRow(label: String, time: String, amount: Long) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets long labels truncate to one line instead of pushing the amount off the
        // row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = HDSkyText, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(
                time.formatLedgerTime(),
                color = HDSkyMuted,
                fontSize = 12.sp,
                maxLines = 1
            )
        }
        Spacer(Modifier.width(10.dp))
        val sign = if (amount >= 0) "+" else "−"
        // Negative amounts are negated before formatting and prefixed with the Unicode minus sign.
        // For example, -1500 becomes "−" followed by the formatted 1500. Zero displays as "+0".
        val value = if (amount >= 0) "+${amount.formatNumber()}" else "$sign${(-amount).formatNumber()}"
        val color = if (amount >= 0) HDSkyMint else HDSkyDanger
        Text(value, color = color, fontWeight = FontWeight.Bold)
    }
}

/**
 * Stateless confirmation for a transfer preview. The caller decides when it is shown, and both
 * buttons only forward to onDismiss or onConfirm.
 */
@Composable
fun TransferDialog(preview: TransferPreview, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    TvAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TvButton(onClick = onConfirm) {
                Text("确认转账")
            }
        },
        dismissButton = {
            TvTextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = {
            Text("确认转账")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("收款用户：${preview.recipientName}")
                Text("HDSky UID：${preview.recipientUid}")
                // Amount and balance after transfer come straight from the preview. They are not
                // computed here from the wallet balance.
                Text("转赠金额：${preview.amount.formatNumber()} 银元", fontWeight = FontWeight.Bold, color = HDSkyGold)
                Text("转赠后余额：${preview.balanceAfter.formatNumber()} 银元")
                // A fixed warning that a submitted transfer cannot be undone.
                Text("转赠提交后不能撤销，请确认信息完全正确。", color = HDSkyDanger)
            }
        }
    )
}

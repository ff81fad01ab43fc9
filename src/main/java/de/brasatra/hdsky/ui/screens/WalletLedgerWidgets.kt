/*
 * Compose pieces for a wallet ledger screen: a Beijing-time date helper, a row of choice buttons,
 * a count summary, one card per ledger row, and a paging footer. Callers own all state and pass it
 * in: which value is selected, the loaded rows, and the loading, error and cursor values. Button
 * choices, retries and next-page requests go back out through callbacks.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.WalletLedgerRow
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyError
import de.brasatra.hdsky.ui.HDSkyPrimary
import de.brasatra.hdsky.ui.HDSkyTextSecondary
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import java.time.LocalDate
import java.time.ZoneId

/** Today's date in Beijing time as yyyy-MM-dd, the form the ledger's date filters use. */
internal fun shanghaiLocalDate(): String = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()

/** One button per value, the selected one filled. */
@Composable
internal fun SegmentedButtonRow(
    modifier: Modifier,
    items: List<Pair<String, String>>,
    selected: String,
    label: (String) -> String,
    compact: Boolean,
    onSelected: (String) -> Unit,
) {
    // Compact mode tightens the gap between buttons from 10dp to 6dp.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp)) {
        // One padding value serves both button kinds, so selected and unselected buttons keep the
        // same size.
        val padding = if (compact) PaddingValues(horizontal = 8.dp, vertical = 6.dp) else ButtonDefaults.ContentPadding
        // The first of each pair is matched against selected and passed to onSelected. The second
        // goes through label for display. If two pairs share a value, both show as selected.
        items.forEach { (value, text) ->
            if (value == selected) {
                // Weight 1f splits the row evenly, so three items each get a third of the width.
                TvButton(
                    onClick = { onSelected(value) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyPrimary),
                    contentPadding = padding,
                ) { Text(label(text), color = HDSkyBackground) }
            } else {
                TvOutlinedButton(onClick = { onSelected(value) }, modifier = Modifier.weight(1f), contentPadding = padding) {
                    Text(label(text))
                }
            }
        }
    }
}

@Composable
internal fun WalletLedgerSummary(total: Long, rows: List<WalletLedgerRow>) {
    // The server's total sits beside the number of rows loaded so far, as in 共 120 条 · 已加载 40 条.
    Text("共 $total 条 · 已加载 ${rows.size} 条", color = HDSkyTextSecondary)
}

@Composable
internal fun WalletLedgerRowItem(row: WalletLedgerRow) {
    SectionCard {
        LedgerRow(row.label, row.time, row.amount)
        // A blank source label adds no line, so the card keeps only the ledger row.
        if (row.sourceLabel.isNotBlank()) Text(row.sourceLabel, color = HDSkyTextSecondary, fontSize = 12.sp)
    }
}

/**
 * Loading wins over a stale error; with a next cursor the list offers the next page, else it is
 * complete.
 */
@Composable
internal fun WalletLedgerFooter(
    loading: Boolean,
    cursor: Long?,
    nextCursor: Long?,
    error: String?,
    onRetry: () -> Unit,
    onLoadMore: (Long) -> Unit,
) {
    // The order of these branches decides what shows. An error with no next cursor shows retry
    // rather than the end-of-list text.
    when {
        loading -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(24.dp))
            // A null cursor means the first page is loading, not a later one.
            Text(if (cursor == null) "  加载中…" else "  加载更多…", color = HDSkyTextSecondary)
        }
        error != null -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(error, color = HDSkyError, modifier = Modifier.weight(1f))
            TvOutlinedButton(onClick = onRetry) { Text("重试") }
        }
        // The captured cursor is handed to onLoadMore, so the caller asks for the page after it.
        nextCursor != null -> TvOutlinedButton(onClick = { onLoadMore(nextCursor) }, modifier = Modifier.fillMaxWidth()) { Text("加载更多") }
        else -> Text("已显示全部符合条件的流水", color = HDSkyTextSecondary)
    }
}

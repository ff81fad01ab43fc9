/*
 * Builds the wallet ledger screen: a header with close and refresh, a source picker button,
 * income/expense chips, start and end date pickers with quick presets, and a results area below.
 * Every control only writes into caller-owned MutableState values and never loads data itself. The
 * results area is rebuilt whenever the filter or the refresh counter changes, and its loaded
 * sources are passed back through the sources state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.model.WalletLedgerPage
import de.brasatra.hdsky.model.WalletLedgerSource
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

import java.time.LocalDate

/**
 * Receives filter and invalidDates as finished values apart from the raw states it edits, so an
 * edit only reaches the results once the caller passes a new filter.
 */
@Composable
internal fun WalletLedgerScreenContent(
    selectSource: MutableState<Boolean>,
    invalidDates: Boolean,
    filter: WalletLedgerFilter,
    load: suspend (WalletLedgerFilter, Long?) -> WalletLedgerPage,
    sources: MutableState<List<WalletLedgerSource>>,
    onClose: () -> Unit,
    refresh: MutableState<Int>,
    source: MutableState<String>,
    direction: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
) {
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClose) { Text("关闭") }
            Text("全部流水", color = HDSkyText, modifier = Modifier.weight(1f))
            // Results are keyed on this counter, so bumping it rebuilds them and loads again even
            // when the filter has not changed.
            TextButton({ refresh.value += 1 }) { Text("刷新") }
        }
        // Shows the label of the source whose key equals source.value; an empty or unmatched key
        // falls back to the all-sources text.
        OutlinedButton({ selectSource.value = true }, modifier = Modifier.fillMaxWidth()) { Text(sources.value.firstOrNull { it.key == source.value }?.label ?: "全部收支来源") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Only the chip whose value equals direction.value is selected, and tapping a chip
            // stores its value ("all", "income" or "expense").
            listOf("all" to "全部收支", "income" to "收入", "expense" to "支出").forEach { (value, label) -> FilterChip(selected = direction.value == value, onClick = { direction.value = value }, label = { Text(label) }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            LedgerDateButton("开始日期", start.value, Modifier.weight(1f)) { start.value = it }
            LedgerDateButton("结束日期", end.value, Modifier.weight(1f)) { end.value = it }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton({ start.value = shanghaiLocalDate(); end.value = shanghaiLocalDate() }) { Text("今天") }
            TextButton({
                val today = shanghaiLocalDate()
                end.value = today
                // End is today and start is six days earlier; the range includes both ends, so it
                // covers seven days.
                start.value = LocalDate.parse(today).minusDays(6).toString()
            }) { Text("近7天") }
            TextButton({
                // The empty key matches no source, which brings the picker back to its all-sources
                // label.
                source.value = ""
                direction.value = "all"
                start.value = ""
                end.value = ""
            }) { Text("重置") }
        }
        Text("北京时间 · 日期包含当天", color = HDSkyMuted, style = MaterialTheme.typography.labelSmall)
        // A start after the end shows an error in place of the results, so no load runs for that
        // range.
        if (invalidDates) Text("开始日期不能晚于结束日期", color = HDSkyDanger, modifier = Modifier.padding(vertical = 16.dp))
        else key(filter, refresh.value) { WalletLedgerResults(filter, load, { sources.value = it }, Modifier.weight(1f)) }
    }
}

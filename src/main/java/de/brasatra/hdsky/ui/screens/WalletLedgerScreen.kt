/*
 * Shows a full-screen dialog that lists wallet ledger entries page by page, filtered by source,
 * direction and date range. WalletLedgerScreen holds the filter strings and a reload counter, and
 * wraps WalletLedgerResults in a key on both, so a refresh or a changed filter throws away the
 * loaded rows and starts again from the first page. WalletLedgerResults calls the supplied load
 * function with the filter and a cursor and appends each page. It passes the first page's source
 * list back up for the source picker. LedgerDateButton opens the platform date picker and reports
 * a yyyy-MM-dd string, or an empty string for no limit.
 */
package de.brasatra.hdsky.ui.screens

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.model.WalletLedgerPage
import de.brasatra.hdsky.model.WalletLedgerRow
import de.brasatra.hdsky.model.WalletLedgerSource
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyError
import de.brasatra.hdsky.ui.HDSkyPrimary
import de.brasatra.hdsky.ui.HDSkySurface
import de.brasatra.hdsky.ui.HDSkyTextSecondary
import de.brasatra.hdsky.ui.tv.TvDialog
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun WalletLedgerScreen(
    load: suspend (WalletLedgerFilter, Long?) -> WalletLedgerPage,
    onClose: () -> Unit,
) {
    // An empty string in any of these four filter fields means no restriction. rememberSaveable
    // keeps them across configuration changes, while reloadKey, sources and selectSource use plain
    // remember and are reset when the state is recreated.
    var source by rememberSaveable { mutableStateOf("") }
    var direction by rememberSaveable { mutableStateOf("") }
    var startDate by rememberSaveable { mutableStateOf("") }
    var endDate by rememberSaveable { mutableStateOf("") }
    // Each increment changes the key around WalletLedgerResults, which forces a fresh load from
    // the first page even when the filter is unchanged.
    var reloadKey by remember { mutableStateOf(0) }
    // Filled only from the first page of each load, through onSources. Until then the source
    // buttons show their fallback labels and the picker lists only the all-sources entry.
    var sources by remember { mutableStateOf(listOf<WalletLedgerSource>()) }
    var selectSource by remember { mutableStateOf(false) }
    val filter = WalletLedgerFilter(source, direction, startDate, endDate)
    // The dates are ISO yyyy-MM-dd strings, so plain string comparison follows calendar order.
    // This flag only drives the warning text and does not stop the query.
    val invalidDates = startDate.isNotBlank() && endDate.isNotBlank() && startDate > endDate

    TvDialog(
        onDismiss = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = HDSkyBackground) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(HDSkySurface)
                    .padding(start = 20.dp, top = 34.dp, end = 20.dp, bottom = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("魔力流水", style = MaterialTheme.typography.headlineSmall, color = HDSkyPrimary)
                    Text(
                        "在官方接口最大范围内刷新并查询完整本地流水",
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                        color = HDSkyTextSecondary,
                    )
                }
                // Bumping reloadKey restarts the results with empty rows and a null cursor.
                OutlinedButton(onClick = { reloadKey += 1 }) { Text("刷新") }
                OutlinedButton(onClick = onClose) { Text("关闭") }
            }

            BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // Below 760dp the filters wrap in a FlowRow that shows set dates only as removable
                // chips. At that width or wider they sit in one row with date picker buttons.
                val compact = maxWidth < 760.dp
                Column(
                    modifier = Modifier
                        .widthIn(max = 980.dp)
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .padding(horizontal = if (compact) 12.dp else 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    if (compact) {
                        FlowRow(
                            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            OutlinedButton({ selectSource = true }, Modifier.widthIn(min = 140.dp).weight(1f, fill = false)) {
                                // Looks up the label of the selected source key. A blank key, or a
                                // key not yet in sources, falls back to the placeholder text.
                                Text(sources.firstOrNull { it.key == source }?.label ?: "查看来源")
                            }
                            // Tapping the chip clears the direction. Any value other than "gain"
                            // is labelled as spending.
                            direction.ifBlank { null }?.let { InputChip(selected = true, onClick = { direction = "" }, label = { Text(if (it == "gain") "收入" else "支出") }) }
                            // Clearing a date both changes the filter and bumps reloadKey. Either
                            // change alone alters the key and restarts the results.
                            startDate.ifBlank { null }?.let { InputChip(selected = true, onClick = { startDate = ""; reloadKey += 1 }, label = { Text("自 $it") }) }
                            endDate.ifBlank { null }?.let { InputChip(selected = true, onClick = { endDate = ""; reloadKey += 1 }, label = { Text("至 $it") }) }
                        }
                    } else Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedButton({ selectSource = true }, Modifier.widthIn(min = 180.dp)) {
                            Text(sources.firstOrNull { it.key == source }?.label ?: "全部来源")
                        }
                        LedgerDateButton("开始日期", startDate, Modifier.weight(1f)) { startDate = it; reloadKey += 1 }
                        LedgerDateButton("结束日期", endDate, Modifier.weight(1f)) { endDate = it; reloadKey += 1 }
                        direction.ifBlank { null }?.let { InputChip(selected = true, onClick = { direction = "" }, label = { Text("只看${if (it == "gain") "收入" else "支出"}") }) }
                    }

                    if (invalidDates) Text("开始日期不能晚于结束日期", color = HDSkyError)
                    // The item keys "", "gain" and "spend" are the exact values stored in
                    // direction. Selecting one changes the filter and restarts the results list.
                    SegmentedButtonRow(
                        modifier = Modifier.fillMaxWidth(),
                        items = listOf("" to "全部", "gain" to "收入", "spend" to "支出"),
                        selected = direction,
                        label = { it },
                        compact = compact,
                        onSelected = { direction = it },
                    )
                    // weight(1f) gives the list the remaining height under the filter controls, so
                    // the LazyColumn scrolls inside the dialog instead of taking unbounded height.
                    Box(modifier = Modifier.fillMaxWidth().weight(1f).clipToBounds(), contentAlignment = Alignment.TopCenter) {
                        // Restart the results list on refresh or when the filter changes
                        key(reloadKey, filter) {
                            // Everything WalletLedgerResults remembers (rows, cursor, errors)
                            // lives under this key, so it starts empty each time the key changes.
                            WalletLedgerResults(
                                filter = filter,
                                load = load,
                                onSources = { sources = it },
                                modifier = Modifier.widthIn(max = 920.dp).fillMaxSize(),
                            )
                        }
                    }
                }
            }
        }
        }
        // Rendered inside the TvDialog content so that it appears over the ledger screen.
        if (selectSource) AlertDialog(
            onDismissRequest = { selectSource = false },
            confirmButton = { TextButton({ selectSource = false }) { Text("完成") } },
            title = { Text("流水来源", style = MaterialTheme.typography.titleMedium) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Puts an empty-key entry first so the user can return to all sources.
                    // Choosing any entry closes the picker, and the new source alters the filter
                    // key.
                    listOf("" to "全部来源").plus(sources.map { it.key to it.label }).forEach { (key, label) ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { source = key; selectSource = false }.padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so taps go to the row's clickable, which covers both
                            // the radio and the label.
                            RadioButton(selected = source == key, onClick = null)
                            Text(label)
                        }
                    }
                }
            },
        )
    }
}

@Composable
internal fun LedgerDateButton(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) {
    val context = LocalContext.current
    OutlinedButton(
        onClick = {
            val initial = value.takeIf(String::isNotBlank)?.let(LocalDate::parse)
                ?: LocalDate.now(ZoneId.of("Asia/Shanghai"))
            DatePickerDialog(context, { _, year, month, day ->
                onChange(LocalDate.of(year, month + 1, day).toString())
            }, initial.year, initial.monthValue - 1, initial.dayOfMonth).apply {
                // The neutral button reports an empty string, which removes that date limit.
                setButton(DatePickerDialog.BUTTON_NEUTRAL, "不限") { _, _ -> onChange("") }
            }.show()
        },
        modifier = modifier,
    ) { Text(value.ifBlank { label }) }
}

@Composable
internal fun WalletLedgerResults(
    filter: WalletLedgerFilter,
    load: suspend (WalletLedgerFilter, Long?) -> WalletLedgerPage,
    onSources: (List<WalletLedgerSource>) -> Unit,
    modifier: Modifier,
) {
    // Rows build up across pages for a single filter. The parent's key throws this state away, so
    // there is no manual reset here.
    var rows by remember { mutableStateOf(listOf<WalletLedgerRow>()) }
    var total by remember { mutableStateOf(0L) }
    // cursor is the page currently requested, with null meaning the first page. nextCursor is what
    // the last response offered for the following page.
    var cursor by remember { mutableStateOf<Long?>(null) }
    var nextCursor by remember { mutableStateOf<Long?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var retryKey by remember { mutableStateOf(0) }
    // Reruns whenever the footer changes cursor or the retry count grows. A retry repeats the
    // request for the same cursor.
    LaunchedEffect(cursor, retryKey) {
        loading = true
        error = null
        try {
            val page = load(filter, cursor)
            // Merging through distinctBy keeps the first copy of each id, so a retried or
            // overlapping page adds no duplicates. For example, held ids 1,2,3 plus page ids 3,4
            // give 1,2,3,4. Unique ids are also required by the LazyColumn item keys.
            rows = (rows + page.rows).distinctBy(WalletLedgerRow::id)
            total = page.total
            nextCursor = page.nextCursor
            // Sources are reported only for the first page, so later pages do not replace the
            // picker's list.
            if (cursor == null) onSources(page.sources)
        } catch (exception: CancellationException) {
            // Cancellation happens when a key changes or the list leaves composition. It is
            // rethrown so it ends the coroutine instead of being shown as a load error.
            throw exception
        } catch (exception: Exception) {
            // A 404 from the portal gets its own message. Other failures show the exception
            // message, or a generic text when there is none.
            error = if (exception is PortalApiException && exception.statusCode == 404) {
                "流水查询服务尚未更新，请稍后重试"
            } else {
                exception.message ?: "流水加载失败，请重试"
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the footer never stays in the
            // loading state after the request ends.
            loading = false
        }
    }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The summary appears only once at least one row has loaded, using the server total from
        // the latest page.
        if (rows.isNotEmpty()) item { WalletLedgerSummary(total = total, rows = rows) }
        items(rows, key = { it.id }) { WalletLedgerRowItem(it) }
        // The footer always shows, even with no rows. Its retry callback reruns the current
        // request, and its cursor callback sets the page to load next.
        item { WalletLedgerFooter(loading, cursor, nextCursor, error, { retryKey += 1 }) { cursor = it } }
    }
}

/*
 * Renders the scrollable body of a dialog for filtering and sorting download tasks. Every
 * displayed value is read from the DownloaderUiState, and every edit is passed back through a
 * callback. The only state written here is the caller-owned sortExpanded flag, which opens and
 * closes the sort menu. Status chips show a count per status. Category, tag, save-path and tracker
 * fields each receive their own list of values from the caller.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * Because sortExpanded is a MutableState passed in by the caller, the caller decides whether the
 * sort menu is still open after recomposition or after the dialog is recreated.
 */
@Composable
internal fun DownloadFilterDialogContent(
    state: DownloaderUiState,
    onQueryChange: (String) -> Unit,
    sortExpanded: MutableState<Boolean>,
    onSetReverse: (Boolean) -> Unit,
    onSetCategoryFilter: (String) -> Unit,
    categories: List<String>,
    onSetTagFilter: (String) -> Unit,
    tags: List<String>,
    onSetSavePathFilter: (String) -> Unit,
    savePaths: List<String>,
    onSetTrackerFilter: (String) -> Unit,
    trackers: List<String>,
    onSetSort: (DownloadSort) -> Unit,
    statusOptions: List<DownloadFilterStatus>,
    tasks: List<DownloadTask>,
    statusCounts: Map<DownloadFilterStatus, Int>,
    onSetStatusFilter: (DownloadFilterStatus) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("筛选下载任务", color = HDSkyText, fontSize = 23.sp)
        TvOutlinedTextField(
            value = state.query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("搜索") },
            placeholder = { Text("按名称搜索") },
            singleLine = true,
        )
        // The open and close lambdas only flip sortExpanded, and the chosen sort is applied only
        // when a menu item is clicked.
        DropdownField(
            "排序方式",
            state.sort.label,
            sortExpanded.value,
            { sortExpanded.value = true },
            { sortExpanded.value = false },
        ) {
            // Lists every DownloadSort constant in declaration order. Clicking one applies it
            // through onSetSort and then sets sortExpanded to false, so the menu closes after each
            // choice.
            DownloadSort.values().forEach { sort ->
                DropdownMenuItem(
                    text = { Text(sort.label) },
                    onClick = {
                        onSetSort(sort)
                        sortExpanded.value = false
                    },
                )
            }
        }
        SwitchRow("逆序", state.reverse, onSetReverse)
        Text("状态", color = HDSkyText, fontSize = 16.sp)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Status chips in rows of three; short rows are padded with spacers
            statusOptions.chunked(3).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    row.forEach { status ->
                        val count = if (status == DownloadFilterStatus.ALL) {
                            tasks.size
                        } else {
                            statusCounts[status] ?: 0
                        }
                        // A chip is marked selected only when state.statusFilter equals its
                        // status, so exactly one chip is highlighted if the current filter is
                        // among statusOptions.
                        StatusFilterChip(
                            status,
                            count,
                            state.statusFilter == status,
                            Modifier.weight(1f),
                        ) { onSetStatusFilter(status) }
                    }
                    // With seven options the rows hold 3, 3 and 1 chips, so the last row gets two
                    // weighted spacers. This keeps its single chip one third of the width, like
                    // the chips above it.
                    repeat(3 - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        FilterTextField("分类", state.categoryFilter, onSetCategoryFilter, categories)
        FilterTextField("标签", state.tagFilter, onSetTagFilter, tags)
        FilterTextField("保存路径", state.savePathFilter, onSetSavePathFilter, savePaths, true)
        FilterTextField("Tracker 地址", state.trackerFilter, onSetTrackerFilter, trackers, true)
        // Arrangement.End pushes both buttons to the right. Reset comes first, and the done button
        // closes the dialog through onDismiss.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            TvTextButton(onReset) { Text("重置") }
            TvButton(onDismiss) { Text("完成") }
        }
    }
}

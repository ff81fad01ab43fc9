/*
 * Renders a full-width tinted strip that summarises a download list. In selection mode it shows a
 * select-all toggle with the selected count and size. Otherwise it shows the count and total size
 * of all tasks. The sort label sits at the right end in both modes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton

// Summary bar that reports the task count or selection count, the total or selected size
// and the current sort order.
@Composable
internal fun SelectionSummaryBar(
    tasks: List<DownloadTask>,
    selectedTasks: List<DownloadTask>,
    selectedCount: Int,
    selectionMode: Boolean,
    allSelected: Boolean,
    sort: DownloadSort,
    reverse: Boolean,
    onToggleAll: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyCyan.copy(alpha = 0.18f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only this branch reads selectedTasks, selectedCount, allSelected and onToggleAll;
            // the other branch reads only tasks.
            if (selectionMode) {
                TvIconButton(
                    onClick = onToggleAll,
                    modifier = Modifier.size(34.dp)
                ) {
                    // The result of SelectAllIcon is invoked right away, drawing the icon inside
                    // the button.
                    SelectAllIcon(allSelected = allSelected)()
                }
                // The count shown here comes from selectedCount as passed, while the size on the
                // next text is summed from selectedTasks, so the two are independent inputs.
                Text("已选数量：$selectedCount", color = HDSkyText, fontSize = 12.sp)
                Spacer(Modifier.width(10.dp))
                Text(
                    "已选大小：${formatDownloadBytes(selectedTasks.sumOf { it.totalSize })}",
                    color = HDSkyText,
                    fontSize = 12.sp
                )
            } else {
                // An empty list shows a count of 0 and formatDownloadBytes of 0, since sumOf over
                // no items yields zero.
                Text("数量：${tasks.size}", color = HDSkyText, fontSize = 13.sp)
                Spacer(Modifier.width(16.dp))
                Text(
                    "总大小：${formatDownloadBytes(tasks.sumOf { it.totalSize })}",
                    color = HDSkyText,
                    fontSize = 13.sp
                )
            }
            // The weighted spacer takes all remaining row width, which pushes the sort text to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // When reverse is set, the suffix is appended, so a sort labelled X reads 排序：X · 逆序.
            Text(
                "排序：${sort.label}${if (reverse) " · 逆序" else ""}",
                color = HDSkyMuted,
                fontSize = 12.sp
            )
        }
    }
}

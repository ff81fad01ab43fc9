/*
 * Renders one download task as a rounded panel card showing its title, status, progress and
 * transfer figures. DownloadTaskCard gets a filter status for the task from filterStatusForTask
 * and maps it to a single accent color. That color is reused for both the status pill and the
 * progress bar, so the two always match. Selection is only visual: in selectionMode a checked or
 * empty circle appears before the title according to selected, and the card takes no click
 * callbacks. Byte counts, rates, ETA and the added time all pass through the formatDownload
 * helpers before display.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.formatDownloadAddedAt
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.model.formatDownloadEta
import de.brasatra.hdsky.model.formatDownloadRate
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.StatusPill
import java.util.Locale

/**
 * Everything shown comes from task and the two flags; the card holds no state of its own.
 */
@Composable
fun DownloadTaskCard(
    task: DownloadTask,
    selectionMode: Boolean,
    selected: Boolean,
) {
    val status = filterStatusForTask(task)
    // ERROR gets HDSkyDanger, and seeding and uploading share HDSkyCyan. Any status not listed
    // falls through to HDSkyMuted.
    val statusColor = when (status) {
        DownloadFilterStatus.ERROR -> HDSkyDanger
        DownloadFilterStatus.SEEDING, DownloadFilterStatus.UPLOADING -> HDSkyCyan
        DownloadFilterStatus.DOWNLOADING -> HDSkyGold
        else -> HDSkyMuted
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.70f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // Without selectionMode no icon or padding is added, so the title starts at the
                // card's left edge.
                if (selectionMode) {
                    Icon(
                        if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = "选择种子",
                        tint = if (selected) HDSkyCyan else HDSkyMuted,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(20.dp),
                    )
                }
                Text(
                    task.title,
                    color = HDSkyText,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                StatusPill(status.label, statusColor)
                if (task.category.isNotBlank()) StatusPill(task.category, HDSkyCyan)
                Text(formatDownloadAddedAt(task.addedAtSeconds), color = HDSkyMuted, fontSize = 11.sp)
                // The weighted spacer takes all free width, pushing the percentage to the right
                // end of the row.
                Spacer(Modifier.weight(1f))
                // toInt truncates rather than rounds, so a progress of 0.999 shows 99% and only a
                // full 1.0 shows 100%.
                Text("${(task.progress * 100).toInt()}%", color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            LinearProgressIndicator(
                progress = task.progress,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(9.dp)),
                color = statusColor,
                trackColor = HDSkyLine,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                TaskMetric("↑ ${formatDownloadBytes(task.uploadedSize)}", formatDownloadRate(task.uploadSpeed))
                TaskMetric("↓ ${formatDownloadBytes(task.completedSize)}", formatDownloadRate(task.downloadSpeed))
                // Locale.US keeps the decimal point as a dot on every device. A ratio of 1.2345
                // shows 1.23, and zero or negative ratios show the fixed text 0.00.
                TaskMetric("比例", if (task.ratio > 0f) String.format(Locale.US, "%.2f", task.ratio) else "0.00")
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The remaining size is clamped at zero, so a completed size above the total (for
                // example 120 of 100 bytes) shows zero instead of a negative amount.
                TaskMetric("剩余", formatDownloadBytes((task.totalSize - task.completedSize).coerceAtLeast(0L)))
                TaskMetric("剩余时间", formatDownloadEta(task.etaSeconds))
                TaskMetric("连接", task.peers)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Storage, contentDescription = null, tint = HDSkyMuted, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(5.dp))
                Text(
                    text = task.savePath.ifBlank { "保存路径未知" },
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // This spacer pushes any tag text to the right edge, with the save path on the
                // left.
                Spacer(Modifier.weight(1f))
                // Tags are hidden when blank or when they equal the literal placeholder "无标签", so
                // that placeholder never appears on the card.
                if (task.tags.isNotBlank() && task.tags != "无标签") {
                    Text(task.tags, color = HDSkyMuted, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

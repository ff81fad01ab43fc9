/*
 * Draws a downloader statistics panel with three parts: a bar chart of rates per category, two
 * donut charts comparing download and upload volume (all-time and session), and a line chart of
 * recent speeds. DownloaderAnalyticsPanel reads one DownloaderAnalytics value and passes each
 * piece to a private composable. Each chart works out its own scale from its data and paints on a
 * Canvas. Every chart uses cyan for download and the danger colour for upload. pathFor builds the
 * trend lines from the trend chart's draw scope.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.DownloaderAnalytics
import de.brasatra.hdsky.model.DownloaderCategoryStat
import de.brasatra.hdsky.model.DownloaderSpeedSample
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.model.formatDownloadRate
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun DownloaderAnalyticsPanel(analytics: DownloaderAnalytics) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanelSoft.copy(alpha = .82f),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("实时统计", color = HDSkyCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights share the row width, so the bars get 1.25/2.81, about 44%, and each
                // donut gets about 28%.
                CategoryBars(analytics.categoryStats, modifier = Modifier.weight(1.25f))
                AnalyticsDonut("总历史统计", analytics.allTimeDownload, analytics.allTimeUpload, modifier = Modifier.weight(.78f))
                AnalyticsDonut("会话统计", analytics.sessionDownload, analytics.sessionUpload, modifier = Modifier.weight(.78f))
            }
            SpeedTrendChart(analytics.speedSamples)
        }
    }
}

@Composable
private fun CategoryBars(categories: List<DownloaderCategoryStat>, modifier: Modifier) {
    // Only the first eight categories are drawn, and the label row below uses the same list so
    // bars and labels match in count.
    val source = categories.take(8)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text("分类速率", color = HDSkyMuted, fontSize = 11.sp)
        if (source.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(92.dp), contentAlignment = Alignment.Center) {
                Text("暂无活动分类", color = HDSkyMuted, fontSize = 11.sp)
            }
        } else {
            // One scale covers both rates of every shown category, so the highest rate fills the
            // full height. The floor of 1 prevents division by zero when all rates are zero, which
            // leaves only the empty tracks.
            val max = source.maxOf { maxOf(it.downloadRate, it.uploadRate) }.coerceAtLeast(1L)
            val line = HDSkyLine
            val cyan = HDSkyCyan
            val danger = HDSkyDanger
            Canvas(Modifier.fillMaxWidth().height(76.dp)) {
                // Each category gets an equal slot, and its bar covers the middle of the slot,
                // from 22% to 78% of it. For example, a width of 300 with three items gives slots
                // of 100, so the second bar starts at 122 and is 56 wide.
                val slot = size.width / source.size
                source.forEachIndexed { index, item ->
                    val left = index * slot + slot * .22f
                    val width = index * slot + slot * .78f - left
                    // A rate of zero or below gives a height of zero or less, and the checks below
                    // skip drawing it.
                    val download = size.height * item.downloadRate / max.toFloat()
                    val upload = size.height * item.uploadRate / max.toFloat()
                    // The faded full-height track is drawn first so the rate bars paint over it.
                    drawRoundRect(line.copy(alpha = .45f), topLeft = Offset(left, 0f), size = Size(width, size.height), cornerRadius = CornerRadius(8f, 8f))
                    if (download > 0f) {
                        drawRoundRect(cyan, topLeft = Offset(left, size.height - download), size = Size(width, download), cornerRadius = CornerRadius(8f, 8f))
                    }
                    // The upload bar shares the download bar's column and is drawn after it, so
                    // cyan stays visible only where download is taller than upload.
                    if (upload > 0f) {
                        drawRoundRect(danger, topLeft = Offset(left, size.height - upload), size = Size(width, upload.coerceAtMost(size.height)), cornerRadius = CornerRadius(8f, 8f))
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // Each label is cut to five characters before ellipsis handling, and SpaceEvenly
                // places the labels apart from the Canvas slot maths.
                source.forEach { Text(it.label.take(5), color = HDSkyMuted, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1) }
            }
        }
    }
}

@Composable
private fun AnalyticsDonut(title: String, download: Long, upload: Long, modifier: Modifier) {
    // The floor of 1 prevents division by zero. When both values are zero the download sweep is 0,
    // so the whole ring shows in the upload colour. For example, download 3 and upload 1 give a
    // total of 4, a 270° cyan arc and a 90° upload arc.
    val total = (download + upload).coerceAtLeast(1L)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = HDSkyMuted, fontSize = 10.sp, maxLines = 1)
        Box(Modifier.size(78.dp), contentAlignment = Alignment.Center) {
            val line = HDSkyLine
            val cyan = HDSkyCyan
            val danger = HDSkyDanger
            Canvas(Modifier.fillMaxSize().padding(7.dp)) {
                val stroke = Stroke(width = 13f)
                // A full background ring is drawn first, under the coloured arcs.
                drawArc(line, 0f, 360f, useCenter = false, style = stroke)
                val downloadSweep = 360f * download.coerceAtLeast(0) / total
                // The arc starts at -90°, the top of the circle, and sweeps clockwise in
                // proportion to download.
                drawArc(cyan, -90f, downloadSweep, useCenter = false, style = stroke)
                // The upload arc starts where download ends and fills the rest of the circle.
                drawArc(danger, -90f + downloadSweep, 360f - downloadSweep, useCenter = false, style = stroke)
            }
            // The centre of the donut shows the combined volume.
            Text(formatDownloadBytes(download + upload), color = HDSkyText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            Text("↓${formatDownloadBytes(download)}", color = HDSkyCyan, fontSize = 8.sp)
            Text("↑${formatDownloadBytes(upload)}", color = HDSkyDanger, fontSize = 8.sp)
        }
    }
}

@Composable
private fun SpeedTrendChart(samples: List<DownloaderSpeedSample>) {
    // Only the newest 24 samples are plotted. An empty list becomes one default sample, because
    // maxOf would throw on an empty list.
    val source = samples.takeLast(24).ifEmpty { listOf(DownloaderSpeedSample()) }
    // The 1024 floor stops very small rates from stretching to the full height. The value is also
    // shown as the top-of-scale label.
    val max = source.maxOf { maxOf(it.downloadRate, it.uploadRate) }.coerceAtLeast(1024)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("速度趋势 · 每 3 秒采样", color = HDSkyMuted, fontSize = 11.sp)
            Text(formatDownloadRate(max), color = HDSkyMuted, fontSize = 10.sp)
        }
        val line = HDSkyLine
        val cyan = HDSkyCyan
        val danger = HDSkyDanger
        Canvas(Modifier.fillMaxWidth().height(92.dp)) {
            // Three grid lines are drawn, at the top, the middle and the bottom.
            repeat(3) { index ->
                val y = size.height * index / 2f
                drawLine(line.copy(alpha = .65f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            }
            val downloadPath = pathFor(source, size, max) { it.downloadRate }
            drawPath(downloadPath, cyan, style = Stroke(width = 3f, cap = StrokeCap.Round))
            // The upload line is drawn after the download line, so it lies on top where the two
            // overlap.
            val uploadPath = pathFor(source, size, max) { it.uploadRate }
            drawPath(uploadPath, danger, style = Stroke(width = 3f, cap = StrokeCap.Round))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Text("↓ 下载", color = HDSkyCyan, fontSize = 10.sp)
            Text("↑ 上传", color = HDSkyDanger, fontSize = 10.sp)
        }
    }
}

// Polyline of the selected rate, spread over the width and scaled so that max reaches the top.
private fun pathFor(
    samples: List<DownloaderSpeedSample>,
    size: androidx.compose.ui.geometry.Size,
    max: Long,
    selector: (DownloaderSpeedSample) -> Long,
): Path {
    val path = Path()
    samples.forEachIndexed { index, sample ->
        val x = if (samples.size == 1) size.width else size.width * index / samples.lastIndex
        // Canvas y grows downward, so a rate equal to max maps to 0 (the top) and zero maps to the
        // bottom. Negative rates are clamped to the bottom.
        val y = size.height - size.height * selector(sample).coerceAtLeast(0) / max.toFloat()
        // The first point only moves the pen, and every later point adds a straight segment from
        // the previous one.
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    return path
}

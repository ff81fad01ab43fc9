/*
 * Shows a push result in a TV dialog: the title, then one label/value row for each downloader
 * detail and push option, with fallback text for blank values and a readable form for speed
 * limits. A single button on the right calls onDismiss to close it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.TorrentPushSuccess
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvDialog

@Composable
fun TorrentPushSuccessDialog(
    success: TorrentPushSuccess,
    onDismiss: () -> Unit
) {
    // Unlike the detail dialog, this panel has no height cap and relies on the content column's
    // vertical scroll.
    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            TorrentPushSuccessDialogContent(success = success, onDismiss = onDismiss)
        }
    }
}

/**
 * What was pushed where, with the options applied; "完成" closes it.
 */
@Composable
private fun TorrentPushSuccessDialogContent(success: TorrentPushSuccess, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("推送成功", color = HDSkyCyan, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(success.title, color = HDSkyText, fontSize = 14.sp, maxLines = 3)
        PushResultRow("下载器", success.downloaderName)
        PushResultRow("类型", success.downloaderKind)
        PushResultRow("结果", success.message)
        // Blank save path, category and tags are replaced with readable defaults, so no row is
        // ever left empty.
        PushResultRow("保存路径", success.savePath.ifBlank { "下载器默认路径" })
        PushResultRow("分类", success.category.ifBlank { "未设置" })
        PushResultRow("标签", success.tags.ifBlank { "未设置" })
        PushResultRow("下载限速", success.downloadLimitKbps.toLimitText())
        PushResultRow("上传限速", success.uploadLimitKbps.toLimitText())
        // The paused flag is shown as 是 (yes) or 否 (no).
        PushResultRow("添加后暂停", if (success.paused) "是" else "否")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TvButton(onClick = onDismiss, content = doneButtonText)
        }
    }
}

@Composable
private fun PushResultRow(label: String, value: String) {
    // The label takes 28% and the value 72% of the width left after the 12dp gap. Values may wrap
    // onto several lines, and Alignment.Top keeps the label level with their first line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.28f),
            color = HDSkyMuted,
            fontSize = 12.sp
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.72f),
            color = HDSkyText,
            fontSize = 12.sp
        )
    }
}

/**
 * Zero or negative means unlimited; for example 0 gives "不限速" and 512 gives "512 KB/s".
 */
private fun Long.toLimitText(): String {
    return if (this <= 0L) "不限速" else "$this KB/s"
}

package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.TorrentPushSuccess
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvDialog

@Composable
fun TorrentPushSuccessDialog(
    success: TorrentPushSuccess,
    onDismiss: () -> Unit
) {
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

@Composable
private fun PushResultRow(label: String, value: String) {
    // The weights 0.28 and 0.72 sum to 1, so the label gets 28% of the width left after the 12.dp
    // gap. Top alignment keeps the label level with the first line when a long value wraps.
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
 * Zero or any negative rate is shown as the unlimited label instead of a number. For example, 512
 * becomes "512 KB/s" and -1 becomes "不限速".
 */
private fun Long.toLimitText(): String {
    return if (this <= 0L) "不限速" else "$this KB/s"
}

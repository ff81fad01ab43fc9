/*
 * Builds the player's settings and media-info dialogs, plus the row widgets and text formatters
 * they share. Each dialog wraps a rounded, bordered panel in TvDialog and passes its state and
 * callbacks to a content composable that lays out the rows. The settings dialog hands a mutable
 * draft of the preferences, together with onSave, to PlayerSettingsColumn, while the info dialog
 * only displays values. The numeric formatters turn zero or negative input into placeholder text
 * instead of showing a bare zero.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyRuntimePlaybackStats
import de.brasatra.hdsky.ui.HDSkyBlue
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvDialog
import de.brasatra.hdsky.ui.tv.TvSlider
import de.brasatra.hdsky.ui.tv.TvSwitch

@Composable
fun PlayerSettingsDialog(
    preferences: EmbyPlayerPreferences,
    onSave: (EmbyPlayerPreferences) -> Unit,
    onLoadExternalSubtitle: (() -> Unit)? = null,
    onDismiss: () -> Unit
) {
    // Keyed on preferences, so passing a different preferences object resets the draft and drops
    // unsaved edits. Otherwise the draft survives recomposition while the dialog stays open.
    val draft = remember(preferences) { mutableStateOf(preferences) }
    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            PlayerSettingsColumn(draft, onLoadExternalSubtitle, onDismiss, onSave)
        }
    }
}

@Composable
fun PlayerMediaInfoDialog(
    source: EmbyPlaybackSource,
    capabilities: EmbyDevicePlaybackCapabilities,
    runtimeStats: EmbyRuntimePlaybackStats,
    canPassthrough: Boolean,
    audioOutputMode: String,
    decodeStrategy: String = "已请求设备硬解，实际解码器由 Android/Media3 决定",
    onDismiss: () -> Unit
) {
    // The video stream is read once here and passed as its own argument alongside the full source.
    val info = source.videoStream
    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            // Arguments are positional, so their order must match the parameter order of
            // PlayerMediaInfoDialogContent.
            PlayerMediaInfoDialogContent(source, decodeStrategy, runtimeStats, info, capabilities, audioOutputMode, canPassthrough, onDismiss)
        }
    }
}

@Composable
internal fun SettingSlider(
    title: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit
) {
    Column {
        Text(title, color = HDSkyText, fontSize = 13.sp)
        // The slider holds no state of its own, so the caller must feed the new value from
        // onValueChange back into value, or the thumb will not move.
        TvSlider(
            value = value,
            onValueChange = onValueChange,
            valueRange = range,
            steps = steps
        )
    }
}

@Composable
internal fun SettingSwitch(
    title: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the title take all remaining width, which pushes the switch to the row's
        // right edge.
        Text(title, modifier = Modifier.weight(1f), color = HDSkyText, fontSize = 13.sp)
        TvSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled
        )
    }
}

@Composable
internal fun InfoLine(label: String, value: String, valueColor: Color = HDSkyText) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The weights 0.36 and 0.64 add up to 1, so labels and values line up in the same columns
        // on every row.
        Text(label, modifier = Modifier.weight(0.36f), color = HDSkyMuted, fontSize = 12.sp)
        Text(value.ifBlank { "未知" }, modifier = Modifier.weight(0.64f), color = valueColor, fontSize = 12.sp)
    }
}

internal fun formatBitrate(value: Int): String = when {
    // For example, 2_500_000 gives "2.5 Mbps", and 750_500 becomes "750 Kbps" through integer
    // division. Zero or negative input falls to the placeholder. String.format uses the default
    // locale, so the decimal separator may be a comma.
    value >= 1_000_000 -> "%.1f Mbps".format(value / 1_000_000f)
    value > 0 -> "${value / 1_000} Kbps"
    else -> "未知"
}

internal fun formatLongBitrate(value: Long): String = when {
    // Uses the same thresholds as formatBitrate but shows two decimals, so 2_345_678 gives "2.35
    // Mbps". Zero or negative input shows a waiting-for-data placeholder instead.
    value >= 1_000_000L -> "%.2f Mbps".format(value / 1_000_000f)
    value > 0L -> "${value / 1_000} Kbps"
    else -> "等待数据"
}

internal fun formatStartupMs(value: Long): String =
    value.takeIf { it > 0L }?.let { "$it ms" } ?: "等待事件"

internal fun resolutionLabel(width: Int, height: Int): String =
    if (width > 0 && height > 0) "${width}×${height}" else ""

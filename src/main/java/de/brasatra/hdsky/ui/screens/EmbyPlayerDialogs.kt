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
    // Edits go to a local copy and reach the caller only through onSave, so Cancel or dismissing
    // drops them. Keying remember on preferences resets the draft whenever a different preferences
    // object is passed in.
    var draft by remember(preferences) { mutableStateOf(preferences) }
    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            // The height cap makes the content scroll instead of pushing the dialog off screen.
            // Padding after verticalScroll scrolls along with the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 610.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text("播放器设置", color = HDSkyText, fontSize = 20.sp)
                Text("视频与音轨", color = HDSkyMuted, fontSize = 13.sp)
                SettingSwitch("首选 4K", draft.prefer4K) { draft = draft.copy(prefer4K = it) }
                // Two steps over 2..5 give four stops: 2, 3, 4 and 5. The lambda coerces the
                // truncated value so a float landing just outside the range still stores a valid
                // column count.
                SettingSlider(
                    title = "播放器列数 ${draft.playerColumns}",
                    value = draft.playerColumns.toFloat(),
                    range = 2f..5f,
                    steps = 2
                ) { draft = draft.copy(playerColumns = it.toInt().coerceIn(2, 5)) }
                SettingSwitch("DTS / DTS-HD 无损直通", draft.directDts) { draft = draft.copy(directDts = it) }
                SettingSwitch("杜比全景声直通", draft.directAtmos) { draft = draft.copy(directAtmos = it) }
                Text("字幕与缓冲", color = HDSkyMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                SettingSwitch("截图时隐藏字幕与面板", draft.hideSubtitlesWhileCapturing) {
                    draft = draft.copy(hideSubtitlesWhileCapturing = it)
                }
                // Fifteen steps over 20..180 give seventeen stops 10 s apart: 20, 30, … 180.
                SettingSlider(
                    title = "播放缓冲 ${draft.bufferSeconds}s",
                    value = draft.bufferSeconds.toFloat(),
                    range = 20f..180f,
                    steps = 15
                ) { draft = draft.copy(bufferSeconds = it.toInt().coerceIn(20, 180)) }
                Text("播放辅助", color = HDSkyMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                SettingSwitch("播放媒体查看器，关闭回到详情", draft.showMediaDetailsAfterPlayback) {
                    draft = draft.copy(showMediaDetailsAfterPlayback = it)
                }
                if (onLoadExternalSubtitle != null) {
                    // The draft is saved first so pending edits are kept when the subtitle loader
                    // runs, and the dialog closes only afterwards.
                    Button(
                        onClick = {
                            onSave(draft)
                            onLoadExternalSubtitle()
                            onDismiss()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
                    ) {
                        Text("添加自定义浮游字幕文件")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = onDismiss) { Text("取消") }
                    Button(
                        onClick = {
                            onSave(draft)
                            onDismiss()
                        },
                        enabled = true,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
                    ) { Text("保存") }
                }
            }
        }
    }
}

/**
 * Read-only snapshot of the current source and runtime stats. It holds no state of its own.
 */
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
    // The video stream may be null, so the lines below that read it need their own fallback text.
    val info = source.videoStream
    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 760.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("正在播放", color = HDSkyText, fontSize = 20.sp)
                    Spacer(Modifier.weight(1f))
                    // A 999.dp corner radius exceeds half the height, giving a pill shape.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = Color(0x1AFFFFFF),
                        border = BorderStroke(1.dp, HDSkyLine)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Box(
                                modifier = Modifier
                                    .width(6.dp)
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(HDSkyBlue)
                            )
                            // Only two states are shown, so any time the player is not playing,
                            // including pause, reads as buffering.
                            Text(
                                if (runtimeStats.isPlaying) "播放中" else "缓冲中",
                                color = HDSkyText,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
                Text(
                    source.name,
                    color = HDSkyText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    InfoLine("输入方式", info?.codec?.uppercase() ?: "等待事件", HDSkyBlue)
                    InfoLine("直接音轨", if (canPassthrough) "允许" else "等待数据")
                    InfoLine("音频输出", audioOutputMode)
                    // Integer division in MiB truncates, so 1,572,864 bytes shows as 1 MB and
                    // anything under 1 MiB shows 0 MB.
                    InfoLine("缓冲", "${runtimeStats.bufferedBytes / 1024 / 1024} MB")
                    InfoLine("码率", formatLongBitrate(runtimeStats.networkBytesPerSecond))
                    // Rates at or below 0.1 fps count as no data yet rather than a real frame
                    // rate.
                    InfoLine("帧率", runtimeStats.fps.takeIf { it > 0.1f }?.let { "%.1f fps".format(it) } ?: "等待事件")
                    // An empty label for unknown dimensions is shown as 未知 by InfoLine.
                    InfoLine("分辨率", resolutionLabel(runtimeStats.width, runtimeStats.height))
                    InfoLine("播放起始点", formatStartupMs(runtimeStats.startTimeFirstFrameMs))
                    InfoLine("解码策略", decodeStrategy, HDSkyBlue)
                    InfoLine("丢帧", runtimeStats.droppedFrames.toString())
                    InfoLine("格式", source.name)
                    InfoLine("容器", source.container?.uppercase() ?: "未知")
                    InfoLine("视频编码", info?.codec?.uppercase() ?: "未识别")
                    // Only the first audio stream is reported, not necessarily the one playing.
                    InfoLine("音频编码", source.audioStreams.firstOrNull()?.codec?.uppercase() ?: "未识别")
                    InfoLine("设备", capabilities.deviceName)
                    InfoLine("型号", capabilities.model)
                }
                OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("关闭") }
            }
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
        Text(title, modifier = Modifier.weight(1f), color = HDSkyText, fontSize = 13.sp)
        TvSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled
        )
    }
}

/**
 * Label and value split the row 36/64. Values wrap rather than truncate.
 */
@Composable
private fun InfoLine(label: String, value: String, valueColor: Color = HDSkyText) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(0.36f), color = HDSkyMuted, fontSize = 12.sp)
        // Blank values, such as the empty resolution label, are shown as 未知.
        Text(value.ifBlank { "未知" }, modifier = Modifier.weight(0.64f), color = valueColor, fontSize = 12.sp)
    }
}

/**
 * Example: 1,500,000 gives "1.5 Mbps" and 64,000 gives "64 Kbps". Values from 1 to 999 show "0
 * Kbps" because of integer division. Zero or negative values show 未知.
 */
internal fun formatBitrate(value: Int): String = when {
    value >= 1_000_000 -> "%.1f Mbps".format(value / 1_000_000f)
    value > 0 -> "${value / 1_000} Kbps"
    else -> "未知"
}

/**
 * Example: 2,345,678 gives "2.35 Mbps". The division runs in Float, so very large values lose
 * precision. The decimal separator follows the default locale.
 */
internal fun formatLongBitrate(value: Long): String = when {
    value >= 1_000_000L -> "%.2f Mbps".format(value / 1_000_000f)
    // Example: 850,000 gives "850 Kbps". Zero or negative values fall through to the waiting text.
    value > 0L -> "${value / 1_000} Kbps"
    else -> "等待数据"
}

/**
 * Zero or negative values mean the first-frame time has not been recorded yet.
 */
internal fun formatStartupMs(value: Long): String =
    value.takeIf { it > 0L }?.let { "$it ms" } ?: "等待事件"

internal fun resolutionLabel(width: Int, height: Int): String =
    if (width > 0 && height > 0) "${width}×${height}" else ""

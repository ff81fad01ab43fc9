/*
 * Builds the body of a playback-information dialog from values the caller has already gathered:
 * the chosen playback source, the decode strategy text, live runtime statistics, the optional
 * video stream and the device's playback capabilities. Apart from the scroll position it keeps no
 * state of its own. Each recomposition re-reads the passed objects, so new statistics show up once
 * the caller recomposes with fresh values. Rows come out in a fixed order inside one scrollable
 * column, and the close button only calls the supplied dismiss callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyRuntimePlaybackStats
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton

@Composable
internal fun PlayerMediaInfoDialogContent(
    source: EmbyPlaybackSource,
    decodeStrategy: String,
    runtimeStats: EmbyRuntimePlaybackStats,
    video: EmbyMediaStreamInfo?,
    capabilities: EmbyDevicePlaybackCapabilities,
    audioOutputMode: String,
    canPassthrough: Boolean,
    onDismiss: () -> Unit,
) {
    // The 560 dp height cap bounds the scroll area, so rows past it scroll inside the column
    // instead of stretching the dialog.
    Column(
        modifier = Modifier
            .padding(18.dp)
            .heightIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text("播放信息", color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = 19.sp)
        InfoLine("播放方式", source.method.label, HDSkyCyan)
        // An empty or whitespace-only container falls back to the placeholder. Uppercasing first
        // does not change whether the text is blank.
        InfoLine("容器", source.container.uppercase().ifBlank { "未知" })
        InfoLine("源码率", formatBitrate(source.sourceBitrate))
        InfoLine("解码策略", decodeStrategy)
        // The decoder name is blank until the player reports one, so a placeholder is shown until
        // then.
        InfoLine("实际视频解码器", runtimeStats.videoDecoderName.ifBlank { "等待初始化" })
        // This row is a fixed string and reads no field.
        InfoLine("服务器转码", "已关闭")
        InfoLine("当前片源", source.selectedVariantName.ifBlank { "默认片源" })

        // The three video rows appear only when a video stream is passed. Without one they are
        // skipped entirely.
        video?.let { videoStream ->
            InfoLine("视频", listOf(videoStream.codec.uppercase(), videoStream.profile, resolutionLabel(videoStream.width, videoStream.height)).filter(String::isNotBlank).joinToString(" · "))
            // A frame rate of zero or less counts as unknown. A rate of 23.976 renders as "23.976
            // fps".
            InfoLine("帧率", videoStream.frameRate.takeIf { it > 0f }?.let { "%.3f fps".format(it) } ?: "未知")
            // distinct removes repeated entries. For example, range type "HDR10", range "HDR10"
            // and a blank transfer give just "HDR10". If every part is blank, the fallback label
            // is shown.
            InfoLine("动态范围", listOf(videoStream.videoRangeType, videoStream.videoRange, videoStream.colorTransfer).filter(String::isNotBlank).distinct().joinToString(" · ").ifBlank { "SDR/未知" })
        }

        // Audio tracks are numbered from 1 for display, although the list index starts at 0.
        source.audioStreams.forEachIndexed { index, stream ->
            InfoLine(
                "音轨 ${index + 1}",
                listOf(stream.codec.uppercase(), stream.profile, stream.channelLayout, stream.language)
                    .filter(String::isNotBlank)
                    .joinToString(" · "),
            )
        }
        InfoLine("字幕", "${source.subtitleStreams.size} 轨")

        // "%.0f" rounds to a whole percent, so 87.6 shows as "88%". The doubled percent sign
        // prints a literal one.
        InfoLine("缓冲状态", "%.0f%%".format(runtimeStats.bufferingPercent))
        // A startup time of 0 or less replaces "0 ms" with a waiting label.
        InfoLine("首帧耗时", runtimeStats.startupTimeMs.takeIf { it > 0 }?.let { "$it ms" } ?: "等待首帧")
        InfoLine("播放源准备", formatStartupMs(runtimeStats.sourcePreparationMs))
        InfoLine("媒体打开", formatStartupMs(runtimeStats.mediaOpeningMs))
        InfoLine("首次缓冲", formatStartupMs(runtimeStats.firstBufferingMs))
        InfoLine("缓冲完成", formatStartupMs(runtimeStats.bufferingReadyMs))
        InfoLine("可定位", formatStartupMs(runtimeStats.seekableMs))
        InfoLine("续播定位", formatStartupMs(runtimeStats.resumeAppliedMs))
        InfoLine("总首帧", formatStartupMs(runtimeStats.totalStartupTimeMs))
        InfoLine("卡顿统计", "${runtimeStats.rebufferCount} 次 · ${runtimeStats.rebufferDurationMs} ms")
        InfoLine("健康判断", runtimeStats.playbackHealth)
        InfoLine("实时读取", formatLongBitrate(runtimeStats.networkBitrate))
        InfoLine("视频帧", "输入 ${runtimeStats.decodedVideoFrames} · 显示 ${runtimeStats.displayedVideoFrames} · 丢失 ${runtimeStats.droppedVideoFrames}")
        InfoLine("音频供给不足事件", runtimeStats.lostAudioBuffers.toString())
        InfoLine("跳过视频帧", runtimeStats.skippedVideoFrames.toString())
        InfoLine("HDR 输出能力", capabilities.hdrTypes.joinToString().ifBlank { "设备未声明 HDR" })
        InfoLine("实际音频路径", audioOutputMode, HDSkyCyan)
        // Passthrough shows as available only when both the passed flag and the device's
        // digital-audio capability are true.
        InfoLine("设备直通能力", if (canPassthrough && capabilities.digitalAudioAvailable) "当前设备可用" else "不可用")
        InfoLine("音频输出", capabilities.audioOutputs.joinToString("；").ifBlank { "未知" })
        // Exactly three MIME types are checked against the decoder list, each shown by its
        // subtype, e.g. "hevc=" followed by supported or not supported.
        InfoLine(
            "硬件解码",
            listOf("video/dolby-vision", "video/hevc", "video/av01")
                .joinToString(" · ") { mime ->
                    val supported = mime in capabilities.videoDecoders
                    "${mime.substringAfter('/')}=${if (supported) "支持" else "不支持"}"
                },
        )

        // The warning-coloured row appears only when the source carries at least one transcoding
        // reason.
        if (source.transcodingReasons.isNotEmpty()) {
            InfoLine("直播放限制", source.transcodingReasons.joinToString("；"), Color(0xFFFFC36B))
        }

        TvButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.End),
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
        ) {
            Text("关闭")
        }
    }
}

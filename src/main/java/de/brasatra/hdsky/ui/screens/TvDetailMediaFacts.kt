/*
 * Shows a collapsible media-information block for an Emby item. A toggle button reveals the
 * version label, a container/runtime/size summary and cards listing the video, audio and subtitle
 * streams of the first catalog source. The cards sit side by side on layouts at least 640dp wide
 * and are stacked otherwise. Each stream line is built from its non-blank attributes, with
 * placeholder text for empty lists or empty streams.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.mediaVersionLabel
import de.brasatra.hdsky.ui.tv.TvOutlinedButton

@Composable
fun TvDetailMediaFacts(item: EmbyMediaItem) {
    // The toggle is keyed on item.id, so opening another item starts collapsed.
    var expanded by remember(item.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier.padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TvOutlinedButton(
            onClick = { expanded = !expanded },
        ) {
            Text("媒体信息")
        }
        if (expanded) {
            Text(mediaVersionLabel(item), color = HDSkyMuted)
            val fileSummary = listOf(
                item.container.uppercase().ifBlank { "容器未知" },
                item.runtimeTicks.takeIf { it > 0 }?.let { "${it / 600_000_000} 分钟" } ?: "时长未知",
                item.sizeBytes.takeIf { it > 0 }?.let { "%.2f GB".format(it / 1_000_000_000.0) } ?: "大小待读取",
            ).joinToString(" · ")
            Text(fileSummary, color = HDSkyMuted)
            // Only the first catalog source's streams are listed. With no source, every card falls
            // back to "未提供".
            val source = item.catalogSources.firstOrNull()
            val streams = source?.streams.orEmpty()
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // At 640dp or wider, video fills the left half and audio and subtitles stack in
                // the right half; narrower layouts stack all three cards. Stream types other than
                // these three are not shown in either layout.
                if (maxWidth >= 640.dp) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        FactsCard("视频", streams.filter { it.type.equals("Video", true) }, Modifier.weight(1f))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            FactsCard("音轨", streams.filter { it.type.equals("Audio", true) })
                            FactsCard("字幕", streams.filter { it.type.equals("Subtitle", true) })
                        }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("Video" to "视频", "Audio" to "音轨", "Subtitle" to "字幕").forEach { (type, label) ->
                            FactsCard(label, streams.filter { it.type.equals(type, true) })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FactsCard(title: String, tracks: List<EmbyMediaStreamInfo>, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = HDSkyPanel,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = HDSkyText, style = MaterialTheme.typography.titleSmall)
            if (tracks.isEmpty()) {
                Text("未提供", color = HDSkyMuted)
            }
            tracks.forEach { stream ->
                val resolution = if (stream.width > 0 && stream.height > 0) "${stream.width} × ${stream.height}" else ""
                val parts = listOf(
                    stream.displayTitle.ifBlank { stream.title }.ifBlank { stream.codec },
                    stream.language,
                    resolution,
                    stream.channels.takeIf { it > 0 }?.let { "$it 声道" }.orEmpty(),
                    stream.isDefault.takeIf { it }?.let { "默认" }.orEmpty(),
                    stream.isForced.takeIf { it }?.let { "强制" }.orEmpty(),
                    stream.isExternal.takeIf { it }?.let { "外挂" }.orEmpty(),
                ).filter { it.isNotBlank() }
                Text(parts.joinToString(" · ").ifBlank { "未知轨道" }, color = HDSkyMuted)
            }
        }
    }
}

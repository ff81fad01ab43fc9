/*
 * Draws the player's toolbar buttons and their dropdowns for source, speed, chapter, sleep timer
 * and episode choice, plus a plain toggle for track panels. Every button shares one nullable
 * PlayerMenu value: a dropdown is expanded only while that value equals its own entry, so at most
 * one is open. Pressing the same button again passes null, as does dismissing. The entry for the
 * current choice is disabled. Picking an item only calls onSelect, so closing the menu afterwards
 * is up to the caller through onMenuChange.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackMarker
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvDropdownMenuItem
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
internal fun SourceMenuButton(
    source: EmbyPlaybackSource,
    menu: PlayerMenu?,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (EmbyPlaybackVariant) -> Unit,
) {
    // With zero or one variant there is nothing to switch to, so the button and its menu are not
    // drawn at all.
    if (source.variants.size <= 1) return
    Box(contentAlignment = Alignment.TopStart) {
        PlayerTextButton("片源") { onMenuChange(if (menu == PlayerMenu.SOURCE) null else PlayerMenu.SOURCE) }
        DropdownMenu(expanded = menu == PlayerMenu.SOURCE, onDismissRequest = { onMenuChange(null) }) {
            // A variant is enabled when any of these holds: its media source differs; it is not
            // metadata-only and uses another playback method; or it belongs to another item. A
            // null variant.item falls back to source.itemId, so that case counts as the same item.
            source.variants.forEach { variant ->
                TvDropdownMenuItem(
                    text = { SourceVariantText(variant) },
                    // The variant that is currently playing stays disabled
                    enabled = variant.mediaSourceId != source.mediaSourceId || (!variant.metadataOnly && variant.method != source.method) || (variant.item?.id ?: source.itemId) != source.itemId,
                    onClick = { onSelect(variant) },
                )
            }
        }
    }
}

@Composable
internal fun TrackPanelButton(label: String, target: PlayerMenu, menu: PlayerMenu?, onMenuChange: (PlayerMenu?) -> Unit) {
    // No dropdown of its own: it only toggles target in the shared menu state, using the same
    // open/close rule as the other buttons.
    PlayerTextButton(label) { onMenuChange(if (menu == target) null else target) }
}

@Composable
internal fun SpeedMenuButton(
    menu: PlayerMenu?,
    currentSpeed: Float,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (Float) -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        PlayerTextButton("倍速") { onMenuChange(if (menu == PlayerMenu.SPEED) null else PlayerMenu.SPEED) }
        DropdownMenu(expanded = menu == PlayerMenu.SPEED, onDismissRequest = { onMenuChange(null) }) {
            // The fixed list is compared to currentSpeed with exact Float equality, so a speed not
            // in the list, such as 1.1f, leaves every entry enabled.
            listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { speed ->
                TvDropdownMenuItem(
                    text = { SpeedOptionText(speed) },
                    enabled = speed != currentSpeed,
                    onClick = { onSelect(speed) },
                )
            }
        }
    }
}

@Composable
internal fun ChapterMenuButton(
    markers: List<EmbyPlaybackMarker>,
    positionMs: Long,
    menu: PlayerMenu?,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (Long) -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        PlayerTextButton("章节") { onMenuChange(if (menu == PlayerMenu.CHAPTER) null else PlayerMenu.CHAPTER) }
        DropdownMenu(expanded = menu == PlayerMenu.CHAPTER, onDismissRequest = { onMenuChange(null) }) {
            // With no markers, one disabled placeholder is shown so the open menu is not blank;
            // being disabled, its onClick does not fire.
            if (markers.isEmpty()) {
                TvDropdownMenuItem(
                    text = { NoChaptersText() },
                    onClick = { onMenuChange(null) },
                    enabled = false,
                )
            }
            // Sorting happens on a copy, so the caller's list order is untouched. For example, at
            // positionMs 61_500 a marker at 61_000 (500 ms away) is disabled, while one at 60_000
            // (1_500 ms away) stays enabled.
            markers.sortedBy { it.startMs }.forEach { marker ->
                TvDropdownMenuItem(
                    text = { ChapterText(marker) },
                    // A chapter within one second of the current position counts as the current one
                    enabled = kotlin.math.abs(marker.startMs - positionMs) > 1_000L,
                    onClick = { onSelect(marker.startMs) },
                )
            }
        }
    }
}

@Composable
internal fun SleepMenuButton(
    menu: PlayerMenu?,
    selectedMinutes: Int,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (Int) -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // A positive value is shown in the button label, e.g. 30 gives "定时 30m"; 0 or less shows
        // the bare label.
        PlayerTextButton(if (selectedMinutes > 0) "定时 ${selectedMinutes}m" else "定时") {
            onMenuChange(if (menu == PlayerMenu.SLEEP) null else PlayerMenu.SLEEP)
        }
        DropdownMenu(expanded = menu == PlayerMenu.SLEEP, onDismissRequest = { onMenuChange(null) }) {
            // Minutes 0 stands for the off entry, so while no timer is set, "关闭" is the disabled
            // entry.
            listOf(0 to "关闭", 15 to "15 分钟", 30 to "30 分钟", 60 to "60 分钟", 90 to "90 分钟").forEach { (minutes, label) ->
                TvDropdownMenuItem(
                    text = { SleepOptionText(label) },
                    enabled = minutes != selectedMinutes,
                    onClick = { onSelect(minutes) },
                )
            }
        }
    }
}

@Composable
internal fun EpisodeMenuButton(
    seasons: List<EmbySeason>,
    selectedEpisodeId: String,
    menu: PlayerMenu?,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (EmbyMediaItem) -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        PlayerTextButton("选集") { onMenuChange(if (menu == PlayerMenu.EPISODE) null else PlayerMenu.EPISODE) }
        DropdownMenu(expanded = menu == PlayerMenu.EPISODE, onDismissRequest = { onMenuChange(null) }) {
            // Width is kept between 250 and 360 dp… rather, between 250 and 380 dp, and height is
            // capped at 360 dp. Longer episode lists scroll inside that cap.
            Column(
                modifier = Modifier
                    .widthIn(min = 250.dp, max = 380.dp)
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Seasons without episodes are dropped before both the empty check and the
                // headers, so an empty season never shows a header.
                seasons.filter { it.episodes.isNotEmpty() }.let { displayed ->
                    if (displayed.isEmpty()) {
                        TvDropdownMenuItem(
                            text = { NoEpisodesText() },
                            onClick = { onMenuChange(null) },
                            enabled = false,
                        )
                    }
                    // A blank season name falls back to a numbered heading, e.g. indexNumber 2
                    // gives "第 2 季".
                    displayed.forEach { season ->
                        Text(
                            season.name.ifBlank { "第 ${season.indexNumber} 季" },
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = HDSkyCyan,
                            fontSize = 12.sp,
                        )
                        // Episodes are matched to selectedEpisodeId by id across all seasons, so
                        // only the entry with that exact id is disabled.
                        season.episodes.forEach { item ->
                            TvDropdownMenuItem(
                                text = { EpisodeText(item) },
                                enabled = item.id != selectedEpisodeId,
                                onClick = { onSelect(item) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PlayerTextButton(label: String, onClick: () -> Unit) {
    // Shared look for every toolbar button: text in HDSkyText at 12 sp.
    TvTextButton(onClick = onClick) { Text(label, color = HDSkyText, fontSize = 12.sp) }
}

@Composable
private fun SourceVariantText(variant: EmbyPlaybackVariant) {
    // The label falls back from name to description to mediaSourceId, skipping blank values.
    Text(variant.name.ifBlank { variant.description.ifBlank { variant.mediaSourceId } }, color = HDSkyText, fontSize = 12.sp)
}

@Composable
private fun SpeedOptionText(speed: Float) {
    // Uses the Float's default string form, so 1.0f shows as "1.0x" and 0.5f as "0.5x".
    Text("${speed}x", color = HDSkyText, fontSize = 12.sp)
}

@Composable
private fun NoChaptersText() {
    Text("没有章节", color = HDSkyText, fontSize = 12.sp)
}

@Composable
private fun ChapterText(marker: EmbyPlaybackMarker) {
    // The formatted start time and the marker label are separated by two spaces.
    Text("${formatPlayerTime(marker.startMs)}  ${markerLabel(marker.type, marker.name)}", color = HDSkyText, fontSize = 12.sp)
}

@Composable
private fun SleepOptionText(label: String) {
    Text(label, color = HDSkyText, fontSize = 12.sp)
}

@Composable
private fun NoEpisodesText() {
    Text("没有剧集", color = HDSkyText, fontSize = 12.sp)
}

@Composable
private fun EpisodeText(item: EmbyMediaItem) {
    // Only a positive indexNumber is prefixed, e.g. 3 gives "3. " before the name; 0 or less shows
    // the name alone.
    Text(if (item.indexNumber > 0) "${item.indexNumber}. ${item.name}" else item.name, color = HDSkyText, fontSize = 12.sp)
}

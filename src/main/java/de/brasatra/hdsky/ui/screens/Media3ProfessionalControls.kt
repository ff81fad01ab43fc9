/*
 * Draws the TV playback overlay for Media3: a dim scrim, skip-intro and next-episode prompts, an
 * autoplay countdown card, a scrub preview card, a top bar with title and stream info, and a
 * bottom bar with progress and option menus. All state arrives as parameters and every action
 * leaves through callbacks. Each menu button reads the shared `menu` value and toggles it through
 * onMenuChange, so at most one dropdown is open at a time. While the cast controller reports a
 * connected session, play state and progress come from the cast UI state, and local-only controls
 * are dropped.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackMarker
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.LocalTvPlayFocus
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvDropdownMenuItem
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
fun Media3ProfessionalControls(
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    visible: Boolean,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    sliderPosition: Float,
    currentSpeed: Float,
    videoScale: Media3VideoScale,
    episodeSeasons: List<EmbySeason>,
    markers: List<EmbyPlaybackMarker>,
    showSkipIntro: Boolean,
    showPlayNext: Boolean,
    nextItem: EmbyMediaItem?,
    nextCountdown: Int?,
    menu: PlayerMenu?,
    sleepTimerMinutes: Int,
    status: String?,
    seekPreviewMs: Long?,
    castController: EmbyCastController,
    error: String?,
    onClose: () -> Unit,
    onTogglePlay: () -> Unit,
    onSliderChanged: (Float) -> Unit,
    onSliderFinished: () -> Unit,
    onToggleControlsLock: () -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onShowInfo: () -> Unit,
    onShowSettings: () -> Unit,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelectSource: (EmbyPlaybackVariant) -> Unit,
    onSelectEpisode: (EmbyMediaItem) -> Unit,
    onSelectSpeed: (Float) -> Unit,
    onSelectScale: (Media3VideoScale) -> Unit,
    onSelectChapter: (Long) -> Unit,
    onSelectSleepTimer: (Int) -> Unit,
    onSkipIntro: () -> Unit,
    onPlayNext: () -> Unit,
    onCancelNext: () -> Unit
) {
    // When hidden, nothing is composed at all, so none of the buttons exist, including the one
    // that would carry the playFocus requester.
    if (!visible) return
    val playFocus = LocalTvPlayFocus.current
    val playerRoutesOpener = LocalPlayerRoutesOpener.current
    // Reading the cast UI state through the delegate makes this composable recompose whenever the
    // cast session changes, which keeps isCasting and showPlaying current.
    val castState by castController.uiState
    val isCasting = castState.connected
    // The play/pause icon follows the remote player while casting and the local player otherwise,
    // so the icon matches whichever player the toggle will act on.
    val showPlaying = if (isCasting) castState.isPlaying else isPlaying
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.16f)))
        // The skip-intro button depends only on its flag.
        if (showSkipIntro) TvButton(onSkipIntro, Modifier.align(Alignment.CenterEnd).padding(end = 22.dp), colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan), content = skipIntroButtonLabel)
        // The next-episode button needs both the flag and a known next item, so a stray flag with
        // no next item shows nothing.
        if (showPlayNext && nextItem != null) TvButton(onPlayNext, Modifier.align(Alignment.CenterEnd).padding(end = 22.dp), colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan), content = skipOutroNextButtonLabel)
        // The countdown card depends only on nextItem and nextCountdown being non-null, not on
        // showPlayNext; its two buttons call onCancelNext and onPlayNext.
        if (nextItem != null && nextCountdown != null) Surface(Modifier.align(Alignment.Center), shape = RoundedCornerShape(16.dp), color = Color.Black.copy(alpha = 0.86f)) {
            Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("$nextCountdown 秒后播放下一集", color = HDSkyText); Text(nextItem.name, color = HDSkyMuted, fontSize = 12.sp); Row { TvTextButton(onCancelNext) { Text("取消") }; TvTextButton(onPlayNext) { Text("立即播放") } } }
        }
        // Example: markers starting at 0, 60000 and 300000 ms with a preview at 120000 ms select
        // the 60000 marker; a preview before every marker yields null, so the card shows only the
        // time.
        if (seekPreviewMs != null) {
            val previewPoint = seekPreviewMs
            // Last marker starting at or before the preview position
            val previewMarker = markers.filter { it.startMs <= previewPoint }.maxByOrNull { it.startMs }
            Surface(Modifier.align(Alignment.Center).padding(bottom = 56.dp), shape = RoundedCornerShape(12.dp), color = Color.Black.copy(alpha = 0.88f)) {
                Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // A null marker gives a null URL, which counts as blank, so the thumbnail is
                    // drawn only when a marker was found and it carries a non-blank imageUrl.
                    if (!previewMarker?.imageUrl.isNullOrBlank()) AsyncImage(previewMarker?.imageUrl, "进度预览", Modifier.size(180.dp, 100.dp))
                    Text(formatPlayerTime(previewPoint), color = HDSkyText, fontSize = 13.sp)
                    if (previewMarker != null) Text(markerLabel(previewMarker.type, previewMarker.name), color = HDSkyMuted, fontSize = 10.sp)
                }
            }
        }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.66f)).padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                TvIconButton(onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "退出播放", tint = Color.White) }
                Column(Modifier.weight(1f)) {
                    Text(item.name, color = HDSkyText, maxLines = 1)
                    // Joins the video stream title and the upper-cased container with " · " and
                    // drops blank parts. For example, "1080p" and "mkv" give "1080p · MKV". If
                    // both parts are blank, the fixed fallback text is shown instead.
                    Text(
                        listOf(source.videoStream?.displayTitle, source.container.uppercase()).filterNot { it.isNullOrBlank() }.joinToString(" · ").ifBlank { "Media3 播放" },
                        color = Color.White.copy(alpha = 0.68f),
                        fontSize = 13.sp,
                        maxLines = 1
                    )
                }
                // The cast devices (DLNA, Google Cast) stay reachable while casting; route picker,
                // info and settings are hidden during a cast session.
                EmbyCastRouteButton(castController)
                if (!isCasting) TvIconButton(playerRoutesOpener) { Icon(Icons.Filled.Cast, "Chromecast", tint = Color.White) }
                if (!isCasting) TvIconButton(onShowInfo) { Icon(Icons.Filled.Info, "信息", tint = Color.White) }
                if (!isCasting) TvIconButton(onShowSettings) { Icon(Icons.Filled.Settings, "设置", tint = Color.White) }
            }
            // This weighted empty box takes all leftover height, which pins the top bar to the top
            // edge and the progress/controls panel to the bottom edge.
            Box(Modifier.weight(1f).fillMaxWidth())
            Column(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.35f), Color.Black.copy(alpha = 0.95f)))).padding(horizontal = 28.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                // Blank statuses and one specific status string are not shown; any other status
                // appears in cyan above the progress row.
                if (!status.isNullOrBlank() && status != "Media3 首帧已显示") Text(status, color = HDSkyCyan, fontSize = 12.sp)
                // Errors are shown in gold in the same panel, independently of status.
                if (error != null) Text(error, color = HDSkyGold, fontSize = 12.sp)
                if (isCasting) {
                    // While casting, the cast-aware progress view receives the same slider
                    // callbacks, and the local sliderPosition and bufferedPositionMs are not used.
                    CastAwarePlaybackProgress(castController, positionMs, durationMs, onSliderChanged, onSliderFinished)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // During a scrub the left label shows the preview time instead of the
                        // playback position, so it tracks the thumb before the seek is committed.
                        Text(formatPlayerTime(seekPreviewMs ?: positionMs), color = HDSkyText, fontSize = 13.sp)
                        // The fourth argument is true only when durationMs > 0, so an unknown or
                        // zero duration passes false.
                        BufferedPlaybackSlider(sliderPosition, bufferedPositionMs, durationMs, durationMs > 0, onSliderChanged, onSliderFinished, Modifier.weight(1f).padding(horizontal = 8.dp))
                        Text(formatPlayerTime(durationMs), color = HDSkyMuted, fontSize = 13.sp)
                    }
                }
                // The button row scrolls horizontally, so buttons beyond the screen width stay
                // reachable instead of being clipped.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    // The cast check runs at click time, so a session that connects while the
                    // overlay is open is honored. The focus requester is attached only when a
                    // LocalTvPlayFocus value is provided.
                    TvIconButton({ if (castState.connected) castController.togglePlayback() else onTogglePlay() }, if (playFocus != null) Modifier.focusRequester(playFocus) else Modifier) { Icon(if (showPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (showPlaying) "暂停" else "播放", tint = HDSkyText) }
                    if (nextItem != null) TvIconButton(onPlayNext) { Icon(Icons.Filled.SkipNext, "下一集", tint = Color.White) }
                    SourceMenuButton(source, menu, onMenuChange, onSelectSource)
                    // Audio, subtitle, speed and scale controls apply only to the local player, so
                    // they are omitted during a cast.
                    if (!isCasting) TrackPanelButton("音轨", PlayerMenu.AUDIO, menu, onMenuChange)
                    if (!isCasting) TrackPanelButton("字幕", PlayerMenu.SUBTITLE, menu, onMenuChange)
                    if (!isCasting) Media3SpeedMenuButton(menu, currentSpeed, onMenuChange, onSelectSpeed)
                    if (!isCasting) Media3ScaleMenuButton(menu, videoScale, onMenuChange, onSelectScale)
                    // The source, chapter and sleep-timer menus stay available while casting; the
                    // chapter menu also receives the current position.
                    ChapterMenuButton(markers, positionMs, menu, onMenuChange, onSelectChapter)
                    SleepMenuButton(menu, sleepTimerMinutes, onMenuChange, onSelectSleepTimer)
                    // The episode menu appears only when seasons exist, and it receives the
                    // current item's id.
                    if (episodeSeasons.isNotEmpty()) EpisodeMenuButton(episodeSeasons, item.id, menu, onMenuChange, onSelectEpisode)
                }
            }
        }
    }
}

/**
 * Offers a fixed set of playback speeds in a dropdown whose open state is the shared SPEED menu
 * value.
 */
@Composable
private fun Media3SpeedMenuButton(
    menu: PlayerMenu?,
    speed: Float,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (Float) -> Unit
) {
    Box {
        // The label always shows two decimals, so 1f reads "1.00x" and 1.25f reads "1.25x".
        // Pressing it opens SPEED, or closes it if SPEED is already open.
        PlayerTextButton("倍速 ${"%.2f".format(speed)}x") { onMenuChange(if (menu == PlayerMenu.SPEED) null else PlayerMenu.SPEED) }
        // Dismissing sets the shared menu to null. Choosing an item calls only onSelect and leaves
        // the menu value unchanged here.
        DropdownMenu(
            expanded = menu == PlayerMenu.SPEED,
            onDismissRequest = { onMenuChange(null) }
        ) {
            // The entry equal to the current speed is disabled. The comparison is exact float
            // equality, so a speed of 1.1f disables no entry.
            listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { option ->
                TvDropdownMenuItem(
                    text = { Text("${option}x", color = HDSkyText) },
                    onClick = { onSelect(option) },
                    enabled = option != speed
                )
            }
        }
    }
}

/**
 * Lists every Media3VideoScale value in a dropdown tied to the shared SCALE menu value.
 */
@Composable
private fun Media3ScaleMenuButton(
    menu: PlayerMenu?,
    scale: Media3VideoScale,
    onMenuChange: (PlayerMenu?) -> Unit,
    onSelect: (Media3VideoScale) -> Unit
) {
    Box {
        // Shows the current scale's label and toggles SCALE open or closed in the same way as the
        // speed button.
        PlayerTextButton("画面 ${scale.label}") { onMenuChange(if (menu == PlayerMenu.SCALE) null else PlayerMenu.SCALE) }
        DropdownMenu(
            expanded = menu == PlayerMenu.SCALE,
            onDismissRequest = { onMenuChange(null) }
        ) {
            // Entries follow the enum's declaration order. The current scale is disabled, and a
            // click calls only onSelect.
            Media3VideoScale.entries.forEach { option ->
                TvDropdownMenuItem(
                    text = { Text(option.label, color = HDSkyText) },
                    onClick = { onSelect(option) },
                    enabled = option != scale
                )
            }
        }
    }
}

/*
 * Draws a full-screen Media3 player: video, timed subtitles, gesture and remote-key handling,
 * playback controls, dialogs and status overlays, with commands sent to either the local ExoPlayer
 * or a connected cast session. The composable keeps its UI state in values remembered per player.
 * Several LaunchedEffect blocks turn that state into timed actions: auto-skipping the intro, the
 * next-episode countdown, the sleep timer, subtitle delay and clearing messages. Wherever
 * castUiState.connected is true, play, pause and seek go to castController instead of the
 * onTogglePlay and onSeekTo callbacks, and the touch gesture layer is not shown.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import android.media.AudioManager
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.text.Cue
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.media.Media3AudioDelayRegistry
import de.brasatra.hdsky.media.Media3AudioOutputRegistry
import de.brasatra.hdsky.media.Media3SubtitleCueRegistry
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvPlayerRemoteHost
import kotlinx.coroutines.delay

/**
 * Length of the auto-next countdown in seconds; the effect shows 5, 4, 3, 2, 1, one per second,
 * before switching episodes.
 */
private const val MEDIA3_AUTO_NEXT_SECONDS = 5

/**
 * Builds the whole player screen from state hoisted by the caller (position, duration, status,
 * error, tracks). The surface itself only holds transient UI state, and it reports user actions
 * through the on* callbacks or the cast controller.
 */
@OptIn(UnstableApi::class)
@Composable
fun Media3ProfessionalPlayerSurface(
    activity: Activity?,
    audioManager: AudioManager,
    player: ExoPlayer,
    forceSoftwareVideo: Boolean,
    inPictureInPictureMode: Boolean,
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    episodeSeasons: List<EmbySeason>,
    preferences: EmbyPlayerPreferences,
    contentPreference: EmbyContentPlaybackPreference,
    preloadedPositionMs: Long,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    status: String,
    error: String?,
    firstFrameRendered: Boolean,
    videoAspectRatio: Float,
    subtitleCues: List<Cue>,
    audioTracks: List<Media3TrackOption>,
    subtitleTracks: List<Media3TrackOption>,
    castController: EmbyCastController,
    onClose: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onSelectAudio: (Media3TrackOption) -> Unit,
    onSelectSubtitle: (Media3TrackOption?) -> Unit,
    onLoadExternalSubtitle: () -> Unit,
    onSelectEpisode: (EmbyMediaItem) -> Unit,
    onSelectPlaybackVariant: (EmbyPlaybackVariant) -> Unit,
    onSaveContentPreference: (EmbyContentPlaybackPreference) -> Unit,
    onPlaybackRateChanged: (Float) -> Unit,
    onUpdatePlayerPreferences: (EmbyPlayerPreferences) -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onClaimSilverDrop: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult
) {
    // The frame-rate effect runs on every composition and receives the matchContentFrameRate
    // preference. Device capabilities are read here only for the media info dialog.
    val context = LocalContext.current
    Media3FrameRateEffect(player, activity, preferences.matchContentFrameRate)
    val deviceCapabilities by rememberDevicePlaybackCapabilities(context)
    val castUiState by castController.uiState

    // Every remembered value is keyed on player, so a new ExoPlayer instance resets controls,
    // menus, timers and intro and next-episode flags to their initial values.
    var controlsVisible by remember(player) { mutableStateOf(true) }
    var gestureMessage by remember(player) { mutableStateOf<String?>(null) }
    var sliderPosition by remember(player) { mutableStateOf(0f) }
    var dragging by remember(player) { mutableStateOf(false) }
    var seekPreviewMs by remember(player) { mutableStateOf<Long?>(null) }
    var menu by remember(player) { mutableStateOf<PlayerMenu?>(null) }
    var videoScale by remember(player) { mutableStateOf(Media3VideoScale.BEST_FIT) }
    var settingsVisible by remember(player) { mutableStateOf(false) }
    var mediaInfoVisible by remember(player) { mutableStateOf(false) }
    var sleepTimerMinutes by remember(player) { mutableStateOf(0) }
    var sleepDeadlineMs by remember(player) { mutableStateOf<Long?>(null) }
    var introHandled by remember(player) { mutableStateOf(false) }
    var nextCountdown by remember(player) { mutableStateOf<Int?>(null) }
    var nextCancelled by remember(player) { mutableStateOf(false) }
    var renderedSubtitleCues by remember(player) { mutableStateOf<List<Cue>>(emptyList()) }

    // Concatenates the item id, play session, URL and disc stream URL; a change to any of them
    // gives a new key, which resets the control lock and the gesture layer.
    val playerGestureKey = "${item.id}${source.playSessionId}${source.url}${source.discIndex?.streamUrl.orEmpty()}"
    val controlLock = rememberPlayerControlLock(playerGestureKey)
    // player.duration counts only when positive, and the larger of the two durations is used; with
    // durationMs 0 and a player duration of 3,600,000, maxDurationMs is 3,600,000.
    val playerDurationMs = player.duration.takeIf { it > 0L }
    val maxDurationMs = maxOf(durationMs, playerDurationMs ?: 0L)
    val bufferedPositionMs = maxOf(positionMs, preloadedPositionMs)
    // Buffering is detected by substring match on the caller's status text, not by the player
    // state.
    val buffering = status.contains("缓冲")
    // Reads the latest subtitle sample the registry holds for this player; when it is non-null,
    // the subtitle effect below times its cues against positionMs.
    val subtitleSample = Media3SubtitleCueRegistry.current(player)
    val intro = introRange(source)
    val nextItem = nextEpisode(episodeSeasons, item.id)
    // Skip-intro shows while the position lies inside the intro range; play-next needs both a next
    // episode and a credits start that the position has reached.
    val showSkipIntro = intro?.contains(positionMs) == true
    val showPlayNext = nextItem != null && creditsStart(source)?.let { positionMs >= it } == true
    val runtimeStats = rememberMedia3RuntimePlaybackStats(player, source, positionMs, status, error, firstFrameRendered)
    // While casting, the dialog shows a fixed cast-audio label in place of the local output
    // description from the registry.
    val audioOutputDescription = if (castUiState.connected) "投屏设备音频输出" else Media3AudioOutputRegistry.description(player)

    // Keyed on the message, so each new message restarts the 1300 ms timer; the last message set
    // is the one that is cleared.
    LaunchedEffect(gestureMessage) {
        if (gestureMessage != null) {
            delay(1300)
            gestureMessage = null
        }
    }

    // Runs again on every position update. introHandled limits the auto-skip to one per player, so
    // seeking back into the intro does not skip it again. The seek target is the last value of the
    // range.
    LaunchedEffect(player, positionMs, intro, preferences.autoSkipIntro) {
        val range = intro
        if (range != null && preferences.autoSkipIntro && !introHandled && positionMs in (range.first..range.last)) {
            introHandled = true
            if (castUiState.connected) castController.seekTo(range.last) else onSeekTo(range.last)
            gestureMessage = "已自动跳过片头"
        }
    }

    // Starts only when the status text equals the completion string. Because nextCancelled is a
    // key, cancelling or pressing play-next relaunches this effect, which ends the running
    // countdown and then returns at this guard.
    LaunchedEffect(player, status, nextItem, preferences.autoNextEpisode, nextCancelled) {
        if (status != "播放完成" || nextItem == null || !preferences.autoNextEpisode || nextCancelled) return@LaunchedEffect
        for (second in MEDIA3_AUTO_NEXT_SECONDS downTo 1) {
            nextCountdown = second
            delay(1000)
        }
        nextCountdown = null
        onSelectEpisode(nextItem)
    }

    // Maps position to a 0..1 slider fraction, for example 30,000 of 120,000 ms gives 0.25. It is
    // skipped while dragging so the user's thumb is not overwritten.
    LaunchedEffect(positionMs, maxDurationMs, dragging) {
        if (!dragging && maxDurationMs > 0L) {
            sliderPosition = (positionMs.toFloat() / maxDurationMs.toFloat()).coerceIn(0f, 1f)
        }
    }

    // Gives the delayed sleep coroutine the current isPlaying value instead of the one captured
    // when the coroutine started.
    val latestIsPlaying by rememberUpdatedState(isPlaying)
    // The deadline is wall-clock time; a deadline already in the past waits 0 ms. Playback toggles
    // only if it is currently playing, because the toggle would otherwise resume a paused video.
    LaunchedEffect(sleepDeadlineMs) {
        val deadline = sleepDeadlineMs ?: return@LaunchedEffect
        delay((deadline - System.currentTimeMillis()).coerceAtLeast(0L))
        sleepDeadlineMs = null
        sleepTimerMinutes = 0
        if (if (castUiState.connected) castUiState.isPlaying else latestIsPlaying) {
            if (castUiState.connected) castController.togglePlayback() else onTogglePlay()
        }
        gestureMessage = "睡眠定时已到，播放已暂停"
    }

    // Pushes the saved audio delay into the registry for this player whenever either of them
    // changes.
    LaunchedEffect(player, preferences.audioDelayMs) {
        Media3AudioDelayRegistry.setDelay(player, preferences.audioDelayMs)
    }

    // Shows the sample's cues at presentation time plus subtitle delay. Example: a sample at
    // 10,000 ms with a 500 ms delay and a position of 9,800 ms waits 700 ms, with the cues hidden
    // until then. A negative timestamp makes waitMs 0, so the cues show at once. Waits over 30 s
    // leave the cues hidden; positionMs is a key, so each position update restarts this timing.
    LaunchedEffect(player, subtitleCues, subtitleSample?.presentationTimeUs, preferences.subtitleDelayMs, positionMs) {
        if (subtitleSample == null) {
            renderedSubtitleCues = subtitleCues
            return@LaunchedEffect
        }
        val sampleMs = subtitleSample.presentationTimeUs.takeIf { it >= 0L }?.div(1000L)
        val targetMs = sampleMs?.let { (it + preferences.subtitleDelayMs).coerceAtLeast(0L) }
        val waitMs = targetMs?.let { (it - positionMs).coerceAtLeast(0L) } ?: 0L
        renderedSubtitleCues = if (waitMs > 0L) emptyList() else subtitleSample.cues
        if (waitMs > 0L && waitMs <= 30_000L) {
            delay(waitMs)
            renderedSubtitleCues = subtitleSample.cues
        }
    }

    // Wraps the surface so remote keys can show or hide controls, seek, toggle and close. Position
    // and playing state come from the cast session when it is connected. modalOpen tells the host
    // that a menu or dialog is open so dismissal can close it first.
    TvPlayerRemoteHost(
        visible = controlsVisible,
        onVisibleChange = { controlsVisible = it },
        isPlaying = if (castUiState.connected) castUiState.isPlaying else isPlaying,
        positionMs = if (castUiState.connected) castUiState.positionMs else positionMs,
        durationMs = durationMs,
        modalOpen = menu != null || settingsVisible || mediaInfoVisible,
        onDismissOverlay = {
            menu = null
            settingsVisible = false
            mediaInfoVisible = false
        },
        locked = controlLock.locked,
        onUnlock = controlLock.unlock,
        enabled = !inPictureInPictureMode,
        onSeek = { target ->
            if (castUiState.connected) castController.seekTo(target) else onSeekTo(target)
        },
        onTogglePlay = {
            if (castUiState.connected) castController.togglePlayback() else onTogglePlay()
        },
        onMessage = { gestureMessage = it },
        onClose = onClose
    ) {
    Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
        // Later children of the Box draw on top, so the subtitles sit over the video. CEA-708
        // rendering is allowed only with hardware video and no cast.
        Media3VideoSurface(player, forceSoftwareVideo, videoScale, videoAspectRatio)
        Media3SubtitleOverlay(
            cues = renderedSubtitleCues,
            preferences = preferences,
            player = player,
            canRenderCea708 = !forceSoftwareVideo && !castUiState.connected
        )

        // Touch gestures work only in full-screen mode, unlocked and not casting. The volume
        // provider returns 0 when the stream maximum is 0 to avoid dividing by it. Volume changes
        // scale the 0..1 level to stream steps, for example 0.5 of 15 becomes 7.
        if (!inPictureInPictureMode && !controlLock.locked && !castUiState.connected) {
            PlayerGestureLayer(
                gestureKey = playerGestureKey,
                positionMs = positionMs,
                durationMs = maxDurationMs,
                brightnessProvider = { activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f },
                volumeProvider = { if (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) <= 0) 0f else audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat() },
                onToggleControls = { controlsVisible = !controlsVisible },
                onSeekTo = onSeekTo,
                onBrightnessChange = { level ->
                    activity?.window?.let { window ->
                        val attrs = window.attributes
                        // The gesture gives 0..1. The lower clamp keeps a 0 % gesture from
                        // setting brightness to exactly zero.
                        attrs.screenBrightness = level.coerceIn(0.01f, 1f)
                        // Window attributes must be assigned back for the brightness change to
                        // take effect.
                        window.attributes = attrs
                    }
                },
                onVolumeChange = { level ->
                    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val volume = (max * level).toInt().coerceIn(0, max)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                },
                onMessage = { gestureMessage = it },
                onSeekPreview = { seekPreviewMs = it },
                durationProvider = { player.duration.takeIf { it > 0L } ?: durationMs }
            )
        } else if (!inPictureInPictureMode && controlLock.locked) {
            // Swallows touches while the controls are locked
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(controlLock.locked, controlLock.unlockControlVisible) {
                        // pointerInput is keyed on the lock flags, so the tap detector restarts
                        // whenever the lock state or the unlock button visibility changes.
                        detectTapGestures(
                            onTap = {
                                controlLock.showUnlockControl()
                            }
                        )
                    }
            )
            // Unlocking also shows the controls again, so the user is not left with a blank screen
            // after unlocking.
            if (controlLock.unlockControlVisible) {
                TvIconButton(
                    onClick = {
                        controlLock.unlock()
                        controlsVisible = true
                    },
                    modifier = Modifier.align(Alignment.TopEnd)
                ) {
                    Icon(Icons.Filled.LockOpen, "解锁", tint = Color.White)
                }
            }
        }

        if (!inPictureInPictureMode) {
            // Controls stay composed even when hidden; visibility also requires the lock to be
            // off. Slider drags set dragging and a preview at maxDurationMs times the fraction,
            // for example 0.5 of 120,000 gives 60,000; release seeks there and clears the preview.
            // Locking hides the controls at once. A speed choice is applied to the player,
            // reported and saved in the content preference. A sleep choice of 30 minutes sets the
            // deadline to now plus 1,800,000 ms; 0 clears it.
            Media3ProfessionalControls(
                item = item,
                source = source,
                visible = controlsVisible && !controlLock.locked,
                isPlaying = isPlaying,
                positionMs = positionMs,
                durationMs = durationMs,
                bufferedPositionMs = bufferedPositionMs,
                sliderPosition = sliderPosition,
                currentSpeed = player.playbackParameters.speed,
                videoScale = videoScale,
                episodeSeasons = episodeSeasons,
                markers = source.markers,
                showSkipIntro = showSkipIntro,
                showPlayNext = showPlayNext,
                nextItem = nextItem,
                nextCountdown = nextCountdown,
                menu = menu,
                sleepTimerMinutes = sleepTimerMinutes,
                status = status,
                seekPreviewMs = seekPreviewMs,
                castController = castController,
                error = error,
                onClose = {
                    castController.disconnect()
                    onClose()
                },
                onTogglePlay = {
                    if (castUiState.connected) castController.togglePlayback() else onTogglePlay()
                },
                onSliderChanged = { value ->
                    dragging = true
                    sliderPosition = value
                    seekPreviewMs = (maxDurationMs * value).toLong()
                },
                onSliderFinished = {
                    val target = (maxDurationMs * sliderPosition).toLong()
                    if (castUiState.connected) castController.seekTo(target) else onSeekTo(target)
                    dragging = false
                    seekPreviewMs = null
                },
                onToggleControlsLock = {
                    controlLock.toggle()
                    controlsVisible = false
                },
                onEnterPictureInPicture = onEnterPictureInPicture,
                onShowInfo = { mediaInfoVisible = true },
                onShowSettings = { settingsVisible = true },
                onMenuChange = { menu = it },
                onSelectSource = { variant ->
                    menu = null
                    onSelectPlaybackVariant(variant)
                },
                onSelectEpisode = { episode ->
                    menu = null
                    onSelectEpisode(episode)
                },
                onSelectSpeed = { rate ->
                    player.setPlaybackSpeed(rate)
                    onPlaybackRateChanged(rate)
                    onSaveContentPreference(contentPreference.copy(playbackRate = rate))
                    menu = null
                },
                onSelectScale = { scale ->
                    videoScale = scale
                    menu = null
                },
                onSelectChapter = { target ->
                    menu = null
                    if (castUiState.connected) castController.seekTo(target) else onSeekTo(target)
                },
                onSelectSleepTimer = { minutes ->
                    sleepTimerMinutes = minutes
                    sleepDeadlineMs = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else null
                    menu = null
                },
                onSkipIntro = {
                    intro?.let { range ->
                        introHandled = true
                        // Setting introHandled first stops the auto-skip effect from seeking a
                        // second time.
                        if (castUiState.connected) castController.seekTo(range.last) else onSeekTo(range.last)
                        gestureMessage = "已跳过片头"
                    }
                },
                onPlayNext = {
                    nextItem?.let { next ->
                        nextCancelled = true
                        // nextCancelled was set just above, so the countdown effect cannot also
                        // call onSelectEpisode for the same episode.
                        nextCountdown = null
                        menu = null
                        onSelectEpisode(next)
                    }
                },
                onCancelNext = {
                    nextCancelled = true
                    nextCountdown = null
                }
            )

            // The overlay counts as playing only when not buffering. enabled is false while
            // casting.
            EmbySilverDropOverlay(
                enabled = !castUiState.connected,
                isPlaying = isPlaying && !buffering,
                playbackSessionId = source.playSessionId,
                itemId = item.id,
                onClaim = onClaimSilverDrop,
                onFailure = { gestureMessage = it },
                modifier = Modifier.fillMaxSize()
            )
        }

        // While casting, a centred overlay from the cast controller is drawn over the video.
        if (castUiState.connected && !inPictureInPictureMode) {
            EmbyCastPlaybackOverlay(
                controller = castController,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // Shown centred above the controls until the timeout effect clears it.
        gestureMessage?.let { message ->
            Text(
                text = message,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.76f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 13.sp
            )
        }

        // The spinner shows until the first frame and during buffering, unless an error is set.
        // networkBitrate is treated as bits per second and divided by 8 and then twice by 1024, so
        // 16,777,216 shows as 2.00 MB/s.
        if ((!firstFrameRendered || buffering) && error == null && !inPictureInPictureMode) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(12.dp))
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(34.dp),
                    color = HDSkyCyan,
                    strokeWidth = 3.dp
                )
                Text(
                    text = String.format("%.2f MB/s", runtimeStats.networkBitrate / 8.0 / 1024 / 1024),
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }
        }

        // The error is drawn here only while the controls are hidden; the controls receive the
        // same error value.
        if (error != null && !controlsVisible && !inPictureInPictureMode) {
            Text(
                text = error,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.76f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color(0xFFFFD54F),
                fontSize = 13.sp
            )
        }
    }
    }

    // Track dialogs are composed outside the remote host. Other menu values draw nothing at this
    // point. Audio ignores a null choice since disabling is not offered; subtitles pass null
    // through to turn subtitles off.
    when (menu) {
        PlayerMenu.AUDIO -> Media3TrackSelectionDialog(
            title = "音轨",
            options = audioTracks,
            allowDisabled = false,
            onLoadExternalSubtitle = null,
            onSelect = { option ->
                option?.let(onSelectAudio)
                menu = null
            },
            onDismiss = { menu = null }
        )

        PlayerMenu.SUBTITLE -> Media3TrackSelectionDialog(
            title = "字幕",
            options = subtitleTracks,
            allowDisabled = true,
            onLoadExternalSubtitle = {
                menu = null
                onLoadExternalSubtitle()
            },
            extraContent = {
                TvSubtitleQuickSettings(preferences, onUpdatePlayerPreferences)
            },
            onSelect = { option ->
                onSelectSubtitle(option)
                menu = null
            },
            onDismiss = { menu = null }
        )

        else -> Unit
    }
    // Shows the passthrough state from device capabilities, and the decode strategy from
    // forceSoftwareVideo.
    if (mediaInfoVisible) {
        PlayerMediaInfoDialog(
            source = source,
            capabilities = deviceCapabilities,
            runtimeStats = runtimeStats,
            canPassthrough = deviceCapabilities.digitalAudioAvailable,
            audioOutputMode = audioOutputDescription,
            decodeStrategy = if (forceSoftwareVideo) "Media3 软件解码回退" else "Media3 优先设备硬解",
            onDismiss = { mediaInfoVisible = false }
        )
    }
    // On save, the new audio delay is applied before the preferences are reported upward. The seek
    // to the current position happens only when the delay value actually changed.
    if (settingsVisible) {
        PlayerSettingsDialog(
            preferences = preferences,
            onSave = { updated ->
                Media3AudioDelayRegistry.setDelay(player, updated.audioDelayMs)
                if (updated.audioDelayMs != preferences.audioDelayMs) {
                    player.seekTo(player.currentPosition)
                }
                onUpdatePlayerPreferences(updated)
            },
            onLoadExternalSubtitle = onLoadExternalSubtitle,
            onDismiss = { settingsVisible = false }
        )
    }
}

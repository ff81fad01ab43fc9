/*
 * Hosts the ExoPlayer playback screen and the helpers it uses: track and scale types, marker and
 * episode lookups, codec naming, subtitle ranking and live statistics. EmbyHdrTestPlayer keys its
 * state on a session string and rebuilds the player whenever one of its recovery or
 * reconfiguration flags changes. Around that player it wires a listener, an analytics listener, a
 * one-second reporting loop, one-time track preference application and media-session commands.
 * Reports leave through onProgress as EmbyPlaybackEvent values built by playbackEvent. The
 * loading, unavailable, subtitle overlay and subtitle settings composables are smaller standalone
 * pieces of the same screen.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.media.EmbyPlaybackNetwork
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyRuntimePlaybackStats
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvTextButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

/** One audio or text track of the player's current tracks, as media3TrackOptions lists them. */
data class Media3TrackOption(
    val group: Tracks.Group,
    val trackIndex: Int,
    val label: String,
    val preferenceKey: String,
    val isSelected: Boolean,
    val isSupported: Boolean,
    val format: Format,
)

/** How the video fills the player: Media3VideoSurface sizes the surface from it. */
enum class Media3VideoScale(val label: String) {
    /**
     * Each label is the text shown for the choice. The last three entries name a fixed aspect
     * ratio rather than a fit mode.
     */
    BEST_FIT("自适应"),
    FIT_SCREEN("拉伸"),
    FILL("裁切填充"),
    RATIO_16_9("16:9"),
    RATIO_4_3("4:3"),
    RATIO_235_1("2.35:1"),
}

/** The URL that a native disc image plays from, or null for any other source. */
fun EmbyPlaybackSource.nativeIsoUrlOrNull(): String? = url.takeIf { isNativeIso() && it.isNotBlank() }

/** A report of the player's state for the view model (handlePlaybackEvent). */
internal fun ExoPlayer.playbackEvent(
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    position: androidx.compose.runtime.MutableState<Long>,
    duration: androidx.compose.runtime.MutableState<Long>,
    playing: androidx.compose.runtime.MutableState<Boolean>,
    eventName: EmbyPlaybackEventName,
    positionMs: Long = position.value,
): EmbyPlaybackEvent = EmbyPlaybackEvent(
    item = item,
    source = source,
    name = eventName,
    positionMs = positionMs.coerceAtLeast(0L),
    durationMs = this.duration.takeIf { it > 0L } ?: duration.value,
    isPaused = !playing.value,
    playbackRate = playbackParameters.speed,
)

/** The intro from the source's IntroStart/IntroEnd markers. */
fun introRange(source: EmbyPlaybackSource): LongRange? {
    // Both markers must exist: a missing IntroStart or IntroEnd returns null at once. The type is
    // matched without regard to case, and only the first marker of each type counts.
    val start = source.markers.firstOrNull { it.type.equals("IntroStart", true) }?.startMs ?: return null
    val end = source.markers.firstOrNull { it.type.equals("IntroEnd", true) }?.startMs ?: return null
    // An end at or before the start counts as no intro. For example, start 30000 and end 90000
    // give 30000..90000, while equal values give null.
    return if (end > start) start..end else null
}

/** Where the credits begin (CreditsStart marker). */
fun creditsStart(source: EmbyPlaybackSource): Long? =
    source.markers.firstOrNull { it.type.equals("CreditsStart", true) }?.startMs

/** The episode after [itemId] across the seasons in order, or null. */
fun nextEpisode(seasons: List<EmbySeason>, itemId: String): EmbyMediaItem? = adjacentEpisode(seasons, itemId, 1)

/**
 * Episodes are flattened across the seasons in list order, so stepping past a season's last
 * episode lands on the next season's first. An unknown itemId gives null. getOrNull also gives
 * null when stepping outside the list, e.g. step -1 at index 0.
 */
private fun adjacentEpisode(seasons: List<EmbySeason>, itemId: String, step: Int): EmbyMediaItem? {
    val episodes = seasons.flatMap { it.episodes }
    val index = episodes.indexOfFirst { it.id == itemId }
    return if (index < 0) null else episodes.getOrNull(index + step)
}

/**
 * A non-blank name is returned as is. Otherwise the type, matched without case, maps to an intro,
 * main feature or credits label, and any other type gets a generic chapter label.
 */
fun markerLabel(type: String, name: String): String = name.ifBlank {
    when (type.lowercase()) {
        "introstart" -> "片头"
        "introend" -> "正片"
        "creditsstart" -> "片尾"
        else -> "章节"
    }
}

/**
 * The MIME type is lowercased first, so case does not matter, and an empty string gives null.
 * Unknown types fall back to the part after the slash in upper case, e.g. audio/opus gives OPUS. A
 * string with no slash comes back whole in upper case, because substringAfter returns the input
 * when the delimiter is missing.
 */
fun audioCodecDisplayName(mimeType: String): String? = when (mimeType.lowercase()) {
    "" -> null
    "audio/ac3" -> "AC3"
    "audio/eac3" -> "E-AC3"
    "audio/eac3-joc" -> "杜比全景声 E-AC3"
    "audio/true-hd" -> "TrueHD"
    "audio/vnd.dts" -> "DTS"
    "audio/vnd.dts.hd" -> "DTS-HD"
    "audio/mp4a-latm" -> "AAC"
    "audio/mpeg" -> "MP3"
    else -> mimeType.substringAfter('/').uppercase()
}

/** Lower comes first when no subtitle preference matches: Simplified, Traditional, other Chinese, English, the rest. */
internal fun String.subtitlePriority(): Int = when {
    // The checks run in order and the first match decides. For example, "English (CHT)" ranks 1,
    // because the Traditional check comes before the English one. The Latin codes are substring
    // matches in any case, so chs, cht, chi and zh hit anywhere in the label.
    contains("简") || contains("chs", true) -> 0
    contains("繁") || contains("cht", true) -> 1
    contains("中") || contains("chi", true) || contains("zh", true) -> 2
    contains("English", true) -> 3
    else -> 4
}

/** The player's live numbers for the media-info dialog, sampled once a second. */
@OptIn(UnstableApi::class)
@Composable
fun rememberMedia3RuntimePlaybackStats(
    player: ExoPlayer,
    source: EmbyPlaybackSource,
    positionMs: Long,
    status: String,
    error: String?,
    firstFrameRendered: Boolean,
): EmbyRuntimePlaybackStats {
    // Every remembered value is keyed on the player. A rebuilt player therefore starts with fresh
    // stats, a new open time and a startup time of zero.
    val stats = remember(player) { mutableStateOf(EmbyRuntimePlaybackStats()) }
    val openedAt = remember(player) { SystemClock.elapsedRealtime() }
    val startup = remember(player) { mutableStateOf(0L) }
    // The startup time is captured once, on the first composition that sees the first frame; zero
    // means not yet measured. It counts from when this player was first remembered: opened at
    // 10000 ms with the first frame seen at 11250 ms gives 1250.
    if (firstFrameRendered && startup.value == 0L) startup.value = SystemClock.elapsedRealtime() - openedAt
    // The loop restarts whenever status, error or the first-frame flag changes, so each sample's
    // health text uses their latest values. Between restarts it samples the player once a second.
    LaunchedEffect(player, status, error, firstFrameRendered) {
        while (isActive) {
            val counters = player.videoDecoderCounters
            // Decoded frames are rendered buffers plus dropped buffers. Without video decoder
            // counters every frame count is 0. The bitrate is looked up by the disc stream URL
            // when media3DiscStreamUrl gives one, and by the source URL otherwise.
            stats.value = EmbyRuntimePlaybackStats(
                bufferingPercent = player.bufferedPercentage.toFloat(),
                networkBitrate = EmbyPlaybackNetwork.bitrate(media3DiscStreamUrl(source) ?: source.url),
                decodedVideoFrames = counters?.renderedOutputBufferCount?.plus(counters.droppedBufferCount) ?: 0,
                displayedVideoFrames = counters?.renderedOutputBufferCount ?: 0,
                droppedVideoFrames = counters?.droppedBufferCount ?: 0,
                skippedVideoFrames = counters?.skippedOutputBufferCount ?: 0,
                videoDecoderName = player.videoFormat?.sampleMimeType.orEmpty(),
                startupTimeMs = startup.value,
                totalStartupTimeMs = startup.value + source.sourcePreparationMs,
                sourcePreparationMs = source.sourcePreparationMs,
                playbackHealth = when {
                    // The health check goes in priority order: any error text wins, then waiting
                    // for the first frame, then buffering when the status text contains the
                    // buffering word.
                    error != null -> error
                    !firstFrameRendered -> "等待首帧"
                    status.contains("缓冲") -> "缓冲中"
                    else -> "正常"
                },
            )
            delay(1_000L)
        }
    }
    // The returned copy carries this composition's startup time, because the stored sample may
    // have been taken before startup was measured.
    return stats.value.copy(startupTimeMs = startup.value)
}

/**
 * The ExoPlayer screen: builds the player from the source (createProfessionalMedia3Player,
 * createMedia3Source), mirrors its callbacks into state (EmbyHdrTestPlayerListener and
 * EmbyHdrTestPlayerAnalyticsListener), hands its reports to [onProgress], applies the media-session
 * commands and shows Media3ProfessionalPlayerSurface. A recovery flag set by the listener builds
 * a new player at the saved position. It holds no view model: the caller keeps preferences and reports (EmbyPlaybackHostContent hands
 * it the view model's handlers, TvExternalPlayer those of a vault server).
 */
@OptIn(UnstableApi::class)
@Composable
fun EmbyHdrTestPlayer(
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    startPositionMs: Long,
    seasons: List<EmbySeason>,
    preferences: EmbyPlayerPreferences,
    contentPreference: EmbyContentPlaybackPreference,
    inPictureInPictureMode: Boolean,
    playbackCommandNonce: Int,
    pendingPlaybackCommand: PlaybackCommandEvent?,
    onNext: (EmbyMediaItem) -> Unit,
    onPlayingChanged: (Boolean) -> Unit,
    onSessionState: (PlaybackSessionState?) -> Unit,
    onProgress: (EmbyPlaybackEvent) -> Unit,
    onPositionChanged: (Long) -> Unit,
    onFailure: (EmbyPlaybackFailure) -> Unit,
    onPreferencesChanged: (EmbyPlayerPreferences) -> Unit,
    onPlayerItemChanged: (EmbyMediaItem) -> Unit = {},
    onVariantRequested: (EmbyPlaybackVariant) -> Unit,
    onContentPreferenceChanged: (EmbyContentPlaybackPreference) -> Unit,
    /** After a claim that was credited. */
    onClaimSilverDrop: () -> Unit = {},
    onRefreshSilverDrop: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult,
    onClose: () -> Unit,
    onConsumePlaybackCommand: () -> Unit = {},
    onEnterPictureInPicture: () -> Unit = {},
    activePlaybackVariantId: String? = null,
    availablePlaybackVariants: List<EmbyPlaybackVariant> = emptyList(),
    /** A route or version switch made while paused starts the new source paused. */
    resumePaused: Boolean = false,
) {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val capabilities = rememberDevicePlaybackCapabilities(context)
    // The shown source lists the session's versions when the prepared source carries none.
    val shownSource = if (source.variants.isEmpty() && availablePlaybackVariants.size > 1) source.copy(variants = availablePlaybackVariants) else source
    // A change of item, play session, URL or active variant makes a new session key. That resets
    // every remember(sessionKey) state below, builds a new player and disposes the previous
    // session.
    val sessionKey = "${item.id}|${source.playSessionId}|${source.url}|${activePlaybackVariantId.orEmpty()}"

    val playing = remember(sessionKey) { mutableStateOf(false) }
    val position = remember(sessionKey) { mutableStateOf(startPositionMs) }
    // Dividing the runtime ticks by 10,000 gives milliseconds, e.g. 72,000,000,000 ticks is
    // 7,200,000 ms, two hours. The polling loop replaces this estimate once the player reports a
    // positive duration.
    val duration = remember(sessionKey) { mutableStateOf(item.runtimeTicks / 10_000L) }
    val status = remember(sessionKey) { mutableStateOf("缓冲中...") }
    val error = remember(sessionKey) { mutableStateOf<String?>(null) }
    val subtitleCues = remember(sessionKey) { mutableStateOf<List<Cue>>(emptyList()) }
    val tracksRevision = remember(sessionKey) { mutableStateOf(0) }
    // These force flags are recovery switches handed to the listener. Each one is also a key of
    // the player's remember below, so flipping any of them builds a new player.
    val forceHevcBase = remember(sessionKey) { mutableStateOf(false) }
    val forceSoftwareVideo = remember(sessionKey) { mutableStateOf(false) }
    val forceStockIsoExtractor = remember(sessionKey) { mutableStateOf(false) }
    // Encoded audio starts allowed only at normal speed with no audio delay; a saved rate of 1.25
    // or a delay of 100 ms starts with it off. Media3AudioPolicyEffect and the listener may change
    // it later.
    val allowEncodedAudio = remember(sessionKey) { mutableStateOf(contentPreference.playbackRate == 1f && preferences.audioDelayMs == 0L) }
    val encodedAudioFailed = remember(sessionKey) { mutableStateOf(false) }
    val firstFrameRendered = remember(sessionKey) { mutableStateOf(false) }
    val started = remember(sessionKey) { mutableStateOf(false) }
    val bypassReadCache = remember(sessionKey) { mutableStateOf(false) }
    // This is the position a rebuilt player starts from. The recovery paths, the audio policy and
    // subtitle loading overwrite it before they trigger a rebuild.
    val mediaStartPositionMs = remember(sessionKey) { mutableStateOf(startPositionMs) }
    // A route or version switch made while paused starts the new source paused (resumePaused).
    val resumePlayingAfterReset = remember(sessionKey) { mutableStateOf(!resumePaused) }
    val pendingSeekPositionMs = remember(sessionKey) { mutableStateOf<Long?>(null) }
    val videoAspectRatio = remember(sessionKey) { mutableStateOf(16f / 9f) }
    // Long.MIN_VALUE is the starting value for the analytics listener's last reset position in
    // this session.
    val lastDecoderResetPositionMs = remember(sessionKey) { mutableStateOf(Long.MIN_VALUE) }
    // Bumping the generation is another key that forces a fresh player. It is also an input of the
    // preload position below.
    val decoderResetGeneration = remember(sessionKey) { mutableStateOf(0) }
    val externalSubtitleUri = remember(sessionKey) { mutableStateOf<Uri?>(null) }
    // Keyed on the item only, so a change of source or variant for the same item does not call it
    // again.
    LaunchedEffect(item) { onPlayerItemChanged(item) }

    // Any change in these keys creates a new player. The old one is not released here but by the
    // DisposableEffect further down.
    val player = remember(
        sessionKey, forceSoftwareVideo.value, forceHevcBase.value, forceStockIsoExtractor.value,
        allowEncodedAudio.value, encodedAudioFailed.value, bypassReadCache.value,
        decoderResetGeneration.value, externalSubtitleUri.value
    ) {
        // Reset before building, so the overlay waits for the new player's own first frame.
        firstFrameRendered.value = false
        // Encoded audio needs both the allow flag and no recorded failure, so once
        // encodedAudioFailed is set it stays off for the rest of the session. A negative saved
        // start position is clamped to 0.
        createProfessionalMedia3Player(
            context = context,
            softwareVideo = forceSoftwareVideo.value,
            audioDelayMs = preferences.audioDelayMs,
            allowEncoded = allowEncodedAudio.value && !encodedAudioFailed.value,
            indexedDisc = source.discIndex != null,
            rate = contentPreference.playbackRate,
        ).also { created ->
            created.setMediaSource(
                createMedia3Source(
                    context = context,
                    source = source,
                    externalSubtitleUri = externalSubtitleUri.value,
                    capabilities = capabilities.value,
                    preferStockIsoExtractor = forceStockIsoExtractor.value,
                    forceHevcBase = forceHevcBase.value,
                    playbackCacheEnabled = preferences.playbackCacheEnabled && !bypassReadCache.value,
                    playbackCacheSizeMb = preferences.playbackCacheSizeMb,
                ),
                mediaStartPositionMs.value.coerceAtLeast(0L),
            )
            // The play state follows the saved choice, so a player rebuilt while paused stays
            // paused. prepare comes last, after the source, start position and play state are set.
            created.playWhenReady = resumePlayingAfterReset.value
            created.prepare()
        }
    }
    // Keeps the local position and the caller in step. The listener, the analytics listener and
    // the polling loop all report through it.
    val positionChanged: (Long) -> Unit = { positionMs ->
        position.value = positionMs
        onPositionChanged(positionMs)
    }
    // Built fresh for each player. It receives the mutable states themselves, so its callbacks can
    // flip the recovery flags that rebuild the player.
    val listener = remember(player) {
        EmbyHdrTestPlayerListener(
            item, source, context, player, playing, position, duration, status, error, subtitleCues,
            tracksRevision, forceHevcBase, forceSoftwareVideo, forceStockIsoExtractor, allowEncodedAudio,
            encodedAudioFailed, firstFrameRendered, started, bypassReadCache, mediaStartPositionMs,
            resumePlayingAfterReset, capabilities, positionChanged, onProgress,
            onPlayingChanged,
            onPlaybackFailure = onFailure,
            pendingSeekPositionMs = pendingSeekPositionMs,
        )
    }
    // The new ObjectRef is a format slot that belongs to this analytics listener instance alone.
    val analytics = remember(player) {
        EmbyHdrTestPlayerAnalyticsListener(
            onProgress, player, firstFrameRendered, item, source, position, duration, playing, status,
            Ref.ObjectRef<Format?>(), positionChanged, videoAspectRatio, lastDecoderResetPositionMs,
            mediaStartPositionMs, decoderResetGeneration
        )
    }
    // Held per session: a session's end stops and releases its own last player, not the next session's.
    val currentPlayer = remember(sessionKey) { mutableStateOf(player) }.apply { value = player }
    // The apply blocks write into these holders on every composition, so the session disposal
    // below sees the newest player, listener and analytics objects.
    val currentListener = remember(sessionKey) { mutableStateOf(listener) }.apply { value = listener }
    val currentAnalytics = remember(sessionKey) { mutableStateOf(analytics) }.apply { value = analytics }
    // Keyed on the player, so a rebuild runs the old dispose block and attaches both listeners to
    // the new player.
    DisposableEffect(player) {
        player.addListener(listener)
        player.addAnalyticsListener(analytics)
        // The check uses the holder captured when this effect started. After a session change that
        // old holder is no longer updated and still names this player, so the release is left to
        // the session disposal.
        onDispose {
            // A player replaced within its session goes at once; a session's last one goes with it below.
            if (currentPlayer.value !== player) {
                player.removeListener(listener)
                player.removeAnalyticsListener(analytics)
                player.release()
            }
        }
    }

    // Rebuilt inputs come from the current position and duration on each composition. Its
    // callbacks write straight into the same states the player listeners use, and it reports
    // through onProgress.
    val castController = rememberMedia3PlayerCastController(
        context = context,
        item = item,
        source = source,
        startPositionMs = position.value,
        durationMs = duration.value,
        autoPlay = true,
        player = player,
        startedReported = started.value,
        onStartedReported = { started.value = true },
        onPosition = { position.value = it },
        onDuration = { duration.value = it },
        onPlaying = { playing.value = it },
        onEndReached = { status.value = "播放完成" },
        eventFactory = { name, positionMs, durationMs -> EmbyPlaybackEvent(item, source, name, positionMs, durationMs) },
        onPlaybackEvent = onProgress,
    )
    // STOP reads the position before the player is released.
    DisposableEffect(sessionKey) {
        // Runs when the session key changes or the screen leaves composition. It hands the
        // disposable the last values in the holders, so the session's final player is the one
        // stopped.
        onDispose {
            EmbyHdrTestPlayerDisposable(
                castController, onProgress, currentPlayer.value, onSessionState,
                currentListener.value, currentAnalytics.value, started, item, source, position, duration, playing
            ).dispose()
        }
    }

    // The position defaults to the position state, not a fresh read from the player.
    val report = { name: EmbyPlaybackEventName -> onProgress(player.playbackEvent(item, source, position, duration, playing, name)) }

    // Position, progress reports and pause/unpause, once a second.
    LaunchedEffect(player) {
        // Starts from the player's real state, so the first pass does not invent a transition.
        var wasPlaying = player.isPlaying
        while (isActive) {
            // The position is only read when the player is ready or ended, so buffering and idle
            // keep the last known value. A non-positive player duration keeps the old estimate.
            if (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED) {
                positionChanged(player.currentPosition.coerceAtLeast(0L))
                if (player.duration > 0L) duration.value = player.duration
            }
            // Nothing is reported before started is set. On a change, playing gives UNPAUSE, and
            // stopped gives PAUSE unless the player has ended. With no change, a playing player
            // sends TIME_UPDATE each second and a paused one sends nothing.
            if (started.value && wasPlaying != playing.value) {
                // At its end the player stops without a pause: a time update at the end, which the view model reports as the natural end once.
                val ended = player.playbackState == Player.STATE_ENDED
                report(if (playing.value) EmbyPlaybackEventName.UNPAUSE else if (ended) EmbyPlaybackEventName.TIME_UPDATE else EmbyPlaybackEventName.PAUSE)
            } else if (started.value && playing.value) {
                report(EmbyPlaybackEventName.TIME_UPDATE)
            }
            // Updated on every tick, even before started, so no old transition is reported once
            // started turns true.
            wasPlaying = playing.value
            delay(1_000L)
        }
    }

    // The remembered audio and subtitle choice is applied once the tracks are known.
    val tracksApplied = remember(player) { mutableStateOf(false) }
    // Both lists are rebuilt when the listener bumps tracksRevision. The player key alone would
    // not notice new tracks on the same player.
    val audioTracks = remember(player, tracksRevision.value) { media3TrackOptions(player.currentTracks, C.TRACK_TYPE_AUDIO) }
    val subtitleTracks = remember(player, tracksRevision.value) { media3TrackOptions(player.currentTracks, C.TRACK_TYPE_TEXT) }
    LaunchedEffect(player, tracksRevision.value) {
        // Applied once per player. tracksApplied is keyed on the player, so a rebuilt player gets
        // the saved choice again, while later track changes on the same player leave the user's
        // pick alone.
        if (!tracksApplied.value && (audioTracks.isNotEmpty() || subtitleTracks.isNotEmpty())) {
            tracksApplied.value = true
            applyMedia3PreferredTracks(player, contentPreference)
        }
    }
    // When the policy wants a different encoded-audio setting, it saves the position and play
    // state first and then flips allowEncodedAudio. That flag is a player key, so the player is
    // rebuilt at that spot in the same play state.
    Media3AudioPolicyEffect(
        player = player,
        rate = contentPreference.playbackRate,
        delayMs = preferences.audioDelayMs,
        allowEncoded = allowEncodedAudio.value,
        onReconfigure = { positionMs, playWhenReady, desired ->
            mediaStartPositionMs.value = positionMs
            resumePlayingAfterReset.value = playWhenReady
            allowEncodedAudio.value = desired
        },
    )
    // Not keyed on the session, so an open picker stays open across a session change.
    val subtitlePicker = remember { mutableStateOf(false) }
    // The picker hands its file over from its own coroutine; the player takes it here, on the main thread.
    val chosenSubtitleUri = remember(sessionKey) { mutableStateOf<Uri?>(null) }
    if (subtitlePicker.value) {
        TvSubtitlePicker(item, source.mediaSourceId, onDismiss = { subtitlePicker.value = false }, onSelected = { uri ->
            subtitlePicker.value = false
            chosenSubtitleUri.value = uri
        })
    }
    // Order matters here. The position and play state are saved before externalSubtitleUri
    // changes, because that change is a player key and the new player reads them when it is built.
    // A null URI does nothing.
    LaunchedEffect(chosenSubtitleUri.value) {
        val uri = chosenSubtitleUri.value ?: return@LaunchedEffect
        mediaStartPositionMs.value = player.currentPosition.coerceAtLeast(0L)
        resumePlayingAfterReset.value = player.playWhenReady
        externalSubtitleUri.value = uri
    }
    val preloadedPositionMs = rememberEmbyCurrentPreloadPosition(
        context, player, source, mediaStartPositionMs.value, duration.value, firstFrameRendered.value,
        preferences.playbackCacheEnabled, preferences.playbackCacheSizeMb, decoderResetGeneration.value
    )
    // Both neighbours come from the flattened season list and are null at its ends. The next and
    // previous actions then do nothing.
    val nextItem = nextEpisode(seasons, item.id)
    val previousItem = adjacentEpisode(seasons, item.id, -1)
    val togglePlayback = { player.playWhenReady = !player.playWhenReady }
    // Negative targets are clamped to 0.
    val seekTo: (Long) -> Unit = { target -> player.seekTo(target.coerceAtLeast(0L)) }

    // Control lock, visibility and overlay hooks are fixed no-ops here. The session effects
    // receive the live position, speed, play state and neighbours on each composition, and back
    // closes the player.
    EmbyPlayerSessionEffects(
        activity = activity,
        inPictureInPictureMode = inPictureInPictureMode,
        playbackCommandNonce = playbackCommandNonce,
        event = pendingPlaybackCommand,
        onConsumePlaybackCommand = onConsumePlaybackCommand,
        item = item,
        positionMs = position.value,
        durationMs = duration.value,
        isPlaying = playing.value,
        currentSpeed = player.playbackParameters.speed,
        nextItem = nextItem,
        previousItem = previousItem,
        controlsLocked = false,
        onSetControlsVisible = {},
        onClearOverlays = {},
        onTogglePlayback = togglePlayback,
        onSeekTo = seekTo,
        onPlayNext = { nextItem?.let(onNext) },
        onPlayPrevious = { previousItem?.let(onNext) },
        onUnlockControls = {},
        onBack = onClose,
        onPictureInPicturePlayingChanged = onPlayingChanged,
        onPlaybackSessionChanged = onSessionState,
    )

    // The surface gets shownSource, so its version list can include the session's variants, while
    // the player was built from source. Each audio or subtitle pick is applied, saved as a content
    // preference and reported. Turning subtitles off stores MEDIA3_SUBTITLE_DISABLED. A
    // silver-drop claim calls onClaimSilverDrop only when the result is marked claimed.
    Media3ProfessionalPlayerSurface(
        activity = activity,
        audioManager = audioManager,
        player = player,
        forceSoftwareVideo = forceSoftwareVideo.value,
        inPictureInPictureMode = inPictureInPictureMode,
        item = item,
        source = shownSource,
        episodeSeasons = seasons,
        preferences = preferences,
        contentPreference = contentPreference,
        preloadedPositionMs = preloadedPositionMs,
        positionMs = position.value,
        durationMs = duration.value,
        isPlaying = playing.value,
        status = status.value,
        error = error.value,
        firstFrameRendered = firstFrameRendered.value,
        videoAspectRatio = videoAspectRatio.value,
        subtitleCues = subtitleCues.value,
        audioTracks = audioTracks,
        subtitleTracks = subtitleTracks,
        castController = castController,
        onClose = onClose,
        onTogglePlay = togglePlayback,
        onSeekTo = seekTo,
        onSelectAudio = { option ->
            applyMedia3AudioTrackSelection(player, option)
            onContentPreferenceChanged(contentPreference.copy(preferredAudio = option.preferenceKey))
            report(EmbyPlaybackEventName.AUDIO_TRACK_CHANGE)
        },
        onSelectSubtitle = { option ->
            applyMedia3SubtitleTrackSelection(player, option)
            onContentPreferenceChanged(contentPreference.copy(preferredSubtitle = option?.preferenceKey ?: MEDIA3_SUBTITLE_DISABLED))
            report(EmbyPlaybackEventName.SUBTITLE_TRACK_CHANGE)
        },
        onLoadExternalSubtitle = { subtitlePicker.value = true },
        onSelectEpisode = onNext,
        onSelectPlaybackVariant = onVariantRequested,
        onSaveContentPreference = onContentPreferenceChanged,
        onPlaybackRateChanged = {
            report(EmbyPlaybackEventName.RATE_CHANGE)
        },
        onUpdatePlayerPreferences = onPreferencesChanged,
        onEnterPictureInPicture = onEnterPictureInPicture,
        onClaimSilverDrop = { request -> onRefreshSilverDrop(request).also { if (it.claimed) onClaimSilverDrop() } },
    )
}

/** Shown while the playback source is prepared. */
@Composable
fun EmbyPlayerLaunchScreen(item: EmbyMediaItem, onBack: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            CircularProgressIndicator(color = HDSkyCyan)
            Text(item.name, color = HDSkyText, fontSize = 18.sp, textAlign = TextAlign.Center)
            Text("正在准备播放…", color = HDSkyMuted, fontSize = 13.sp)
            // The back button is the only control here; it calls onBack directly.
            TvTextButton(onClick = onBack) { Text("返回") }
        }
    }
}

/** Shown when no playback source could be prepared. */
@Composable
fun Media3PlaybackUnavailable(message: String?, onRetry: () -> Unit, onBack: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black).padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("无法播放", color = HDSkyText, fontSize = 18.sp)
            // A null message becomes an empty line in warning yellow, so the layout stays the
            // same.
            Text(message.orEmpty(), color = Color(0xFFFFD54F), fontSize = 13.sp, textAlign = TextAlign.Center)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TvTextButton(onClick = onBack) { Text("返回") }
                // Retry and back are left to the caller: this screen only calls the callbacks.
                TvButton(onClick = onRetry) { Text("重试") }
            }
        }
    }
}

/** The current subtitle cues at the bottom of the video, sized and lifted as the preferences say. */
@Composable
fun Media3SubtitleOverlay(cues: List<Cue>, preferences: EmbyPlayerPreferences, player: ExoPlayer, canRenderCea708: Boolean) {
    // Only non-blank cue texts are kept, one per line. Cue positions are not applied, so all the
    // text sits at the bottom centre.
    val text = cues.mapNotNull { it.text?.toString() }.filter { it.isNotBlank() }.joinToString("\n")
    if (text.isBlank()) return
    // The bottom gap is 48 dp plus subtitleMargin, never below 0. A margin of 12 gives 60 dp, and
    // a margin of -60 gives 0 dp.
    Box(Modifier.fillMaxSize().padding(bottom = (48 + preferences.subtitleMargin).coerceAtLeast(0).dp), contentAlignment = Alignment.BottomCenter) {
        // The font size is half of subtitleScale in sp, with a floor of 10: scale 50 gives 25 sp
        // and scale 16 gives 10 sp. When enabled, the background is half-transparent black across
        // the full width.
        Text(
            text = text,
            color = Color.White,
            fontSize = (preferences.subtitleScale / 2f).coerceAtLeast(10f).sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (preferences.subtitleBackground) Modifier.background(Color.Black.copy(alpha = 0.5f)) else Modifier)
                .padding(horizontal = 24.dp)
        )
    }
}

/** Subtitle size and delay inside the subtitle dialog; each change is saved at once. */
@Composable
fun TvSubtitleQuickSettings(preferences: EmbyPlayerPreferences, onUpdate: (EmbyPlayerPreferences) -> Unit) {
    // The size runs from 30 to 75. Each move copies the whole preferences with the value cut to an
    // Int, so 34.9 is saved as 34.
    SettingSlider("字幕字号 ${preferences.subtitleScale}", preferences.subtitleScale.toFloat(), 30f..75f, 8) {
        onUpdate(preferences.copy(subtitleScale = it.toInt()))
    }
    // The delay runs from -10,000 to 10,000 ms. The value is cut toward zero with toLong, and
    // every move calls onUpdate, so each step of a drag is saved.
    SettingSlider("字幕延迟 ${preferences.subtitleDelayMs} ms", preferences.subtitleDelayMs.toFloat(), -10_000f..10_000f, 39) {
        onUpdate(preferences.copy(subtitleDelayMs = it.toLong()))
    }
}

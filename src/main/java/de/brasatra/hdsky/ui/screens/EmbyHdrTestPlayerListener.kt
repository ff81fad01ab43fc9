/*
 * Routes ExoPlayer listener callbacks into Compose state holders and host callbacks for an Emby
 * playback screen. Track, cue, seek, playing and playback-state events each write one or two of
 * the shared MutableState values. onPlayerError is a recovery ladder. Each step saves a restart
 * position in mediaStartPositionMs and the playWhenReady value in resumePlayingAfterReset, sets
 * one fallback flag that is still false, and returns without restarting the player itself. The
 * steps run in a fixed order: read-cache bypass, PCM audio, Dolby Vision HEVC base, stock ISO
 * extractor, then software video. Only when none applies does it call onPlaybackFailure.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.media.Media3SubtitleCueRegistry
import de.brasatra.hdsky.media.PlaybackFailureLog
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackSource

/**
 * The caller owns every state holder passed in. This listener only reads and writes their values
 * and never creates or resets them.
 */
@OptIn(UnstableApi::class)
internal class EmbyHdrTestPlayerListener(
    private val item: EmbyMediaItem,
    private val source: EmbyPlaybackSource,
    private val context: Context,
    private val player: ExoPlayer,
    private val playing: MutableState<Boolean>,
    private val position: MutableState<Long>,
    private val duration: MutableState<Long>,
    private val status: MutableState<String>,
    private val error: MutableState<String?>,
    private val subtitleCues: MutableState<List<Cue>>,
    private val tracksRevision: MutableState<Int>,
    private val forceHevcBase: MutableState<Boolean>,
    private val forceSoftwareVideo: MutableState<Boolean>,
    private val forceStockIsoExtractor: MutableState<Boolean>,
    private val allowEncodedAudio: MutableState<Boolean>,
    private val encodedAudioFailed: MutableState<Boolean>,
    private val firstFrameRendered: MutableState<Boolean>,
    private val started: MutableState<Boolean>,
    private val bypassReadCache: MutableState<Boolean>,
    private val mediaStartPositionMs: MutableState<Long>,
    private val resumePlayingAfterReset: MutableState<Boolean>,
    private val capabilities: State<EmbyDevicePlaybackCapabilities>,
    private val onPositionChanged: (Long) -> Unit,
    private val onPlaybackEvent: (EmbyPlaybackEvent) -> Unit,
    private val onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    private val onPlaybackFailure: (EmbyPlaybackFailure) -> Unit,
    private val pendingSeekPositionMs: MutableState<Long?>,
) : Player.Listener {

    override fun onTracksChanged(tracks: Tracks) {
            // Tracks is not stored here. Bumping the counter gives observers a changing value to
            // recompute track lists from the player.
            tracksRevision.value++
        }

    override fun onCues(cueGroup: CueGroup) {
        // The registry is updated with the same cue group before the Compose state, so both see
        // identical cues.
        Media3SubtitleCueRegistry.update(player, cueGroup)
        subtitleCues.value = cueGroup.cues
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Only seeks update position. Automatic transitions and other discontinuities leave it
        // untouched.
        if (reason != Player.DISCONTINUITY_REASON_SEEK) return
        // A negative reported position is clamped to 0, so listeners never receive a value below
        // zero.
        val seekMs = newPosition.positionMs.coerceAtLeast(0L)
        // The requested seek has now landed, so the pending target is cleared before publishing
        // the real position.
        pendingSeekPositionMs.value = null
        position.value = seekMs
        onPositionChanged(seekMs)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
            playing.value = isPlaying
            onPictureInPicturePlayingChanged(isPlaying)
            // The started flag makes START fire once, on the first switch to playing. Later pause
            // and resume cycles send no further START events, because nothing here resets the
            // flag.
            if (isPlaying && !started.value) {
                started.value = true
                onPlaybackEvent(
                    player.playbackEvent(
                        item = item,
                        source = source,
                        position = position,
                        duration = duration,
                        playing = playing,
                        eventName = EmbyPlaybackEventName.START,
                        positionMs = player.currentPosition,
                    ),
                )
            }
        }

    override fun onPlaybackStateChanged(playbackState: Int) {
            status.value = when (playbackState) {
                Player.STATE_BUFFERING -> "缓冲中..."
                // READY shows different text depending on whether firstFrameRendered is already
                // true.
                Player.STATE_READY -> if (firstFrameRendered.value) "Media3 首帧已显示" else "Media3 已就绪，等待视频首帧"
                Player.STATE_ENDED -> "播放完成"
                else -> "缓冲中..."
            }
        }

    override fun onPlayerError(failure: PlaybackException) {
            // Every failure is logged before any recovery decision, including those that are then
            // retried silently.
            PlaybackFailureLog.record(context.applicationContext, item, source, player.currentPosition, failure)
            // A read failure gets one retry with the local read cache bypassed. Once
            // bypassReadCache is true, later read failures fall through to the steps below.
            if (isPlaybackReadFailure(failure) && !bypassReadCache.value) {
                mediaStartPositionMs.value = player.currentPosition.coerceAtLeast(0L)
                resumePlayingAfterReset.value = player.playWhenReady
                bypassReadCache.value = true
                error.value = "读取中断，正在绕过本机缓存重连…"
                return
            }
            val discUrl = media3DiscStreamUrl(source)
            val usesDisc = discUrl != null
            val rendererFormat = (failure as? ExoPlaybackException)?.rendererFormat
            val rendererMime = rendererFormat?.sampleMimeType
            val rendererName = (failure as? ExoPlaybackException)?.rendererName.orEmpty()
            // The renderer kind comes from the failing format's MIME type or a substring of the
            // renderer name. Source errors usually have neither, so both flags can be false.
            val audioRenderer = MimeTypes.isAudio(rendererMime) ||
                rendererName.contains("audio", ignoreCase = true)
            val videoRenderer = MimeTypes.isVideo(rendererMime) ||
                rendererName.contains("video", ignoreCase = true)
            Log.e(
                "EmbyMedia3",
                "playback failed iso=$usesDisc code=${failure.errorCodeName} video=${player.videoFormat?.sampleMimeType} audio=${player.audioFormat?.sampleMimeType} renderer=$rendererName rendererMime=$rendererMime extractor=${if (forceStockIsoExtractor.value) "stock" else "bluray"} tracks=${player.currentTracks.groups.size} streamPresent=${!discUrl.isNullOrBlank()}",
                failure,
            )
            // Passthrough is dropped for PCM only if it was enabled and has not already failed.
            if (audioRenderer && !encodedAudioFailed.value && allowEncodedAudio.value) {
                mediaStartPositionMs.value = player.currentPosition.coerceAtLeast(0L)
                resumePlayingAfterReset.value = player.playWhenReady
                encodedAudioFailed.value = true
                error.value = "音频直通不可用，正在回退 PCM 解码…"
                return
            }

            // Fallback chain for the video MIME type. For example, codec "HEVC" lowercases to
            // "hevc" and gives H265, "av1" gives H264, and a missing codec also gives H264.
            val videoMime = player.videoFormat?.sampleMimeType
                ?: source.videoStream?.codec?.lowercase()?.let { codec ->
                    when {
                        codec == "hevc" || codec == "h265" -> MimeTypes.VIDEO_H265
                        else -> MimeTypes.VIDEO_H264
                    }
                }
                ?: MimeTypes.VIDEO_H264
            val deviceCaps = capabilities.value
            // Only H264, H265 and Dolby Vision qualify for the software decoder retry later on.
            val softwareFallbackMime = videoMime == MimeTypes.VIDEO_H264 ||
                videoMime == MimeTypes.VIDEO_H265 ||
                videoMime == MimeTypes.VIDEO_DOLBY_VISION
            val isDecoderFailure = isRetryableIsoDecoderFailure(failure.errorCodeName)
            // Dolby Vision profile 7/8 streams can be retried on their HEVC base layer
            if (videoRenderer &&
                isDecoderFailure &&
                !forceHevcBase.value &&
                rendererMime == MimeTypes.VIDEO_DOLBY_VISION &&
                Regex("(?i)dv(?:he|h1)\\.0[78]\\.").containsMatchIn(rendererFormat?.codecs.orEmpty()) &&
                deviceCaps.videoDecoders.contains(MimeTypes.VIDEO_H265)
            ) {
                mediaStartPositionMs.value = player.currentPosition.coerceAtLeast(0L)
                resumePlayingAfterReset.value = player.playWhenReady
                forceHevcBase.value = true
                return
            }
            // The extractor switch applies only to disc URLs that are not native ISO, and never to
            // read failures.
            if (usesDisc && !source.isNativeIso() && !isPlaybackReadFailure(failure)) {
                val shouldUseStockExtractor = !forceStockIsoExtractor.value &&
                    ((failure as? ExoPlaybackException)?.type == ExoPlaybackException.TYPE_SOURCE || audioRenderer || !videoRenderer)
                if (shouldUseStockExtractor) {
                    // Taking the larger value keeps progress if the player has already reset. For
                    // example, position 120000 and player 0 restores 120000.
                    val restorePosition = maxOf(position.value, player.currentPosition).coerceAtLeast(0L)
                    mediaStartPositionMs.value = restorePosition
                    onPositionChanged(restorePosition)
                    resumePlayingAfterReset.value = player.playWhenReady
                    forceStockIsoExtractor.value = true
                    error.value = "ISO 自定义解析失败，正在切换 Media3 兼容解析器…"
                    return
                }
            }
            // Decoder failures try a software decoder once if one exists. Otherwise they report a
            // recoverable failure carrying the saved restore position.
            if (isDecoderFailure) {
                val restorePosition = maxOf(position.value, player.currentPosition).coerceAtLeast(0L)
                mediaStartPositionMs.value = restorePosition
                resumePlayingAfterReset.value = player.playWhenReady
                onPositionChanged(restorePosition)
                if (videoRenderer &&
                    softwareFallbackMime &&
                    !forceSoftwareVideo.value &&
                    hasSoftwareVideoDecoder(videoMime)
                ) {
                    error.value = "Media3 硬件解码失败，正在切换 Media3 软件解码器…"
                    forceSoftwareVideo.value = true
                    return
                }
                error.value = "Media3 解码失败 (${failure.errorCodeName})，正在尝试恢复播放源"
                onPlaybackFailure(
                    EmbyPlaybackFailure(
                        item,
                        source,
                        restorePosition,
                        duration.value,
                        failure.errorCodeName,
                    ),
                )
            } else {
                // Non-decoder failures report the player's own clamped position, not the larger
                // restore value.
                error.value = "Media3 播放失败 (${failure.errorCodeName})，请返回重试"
                onPlaybackFailure(
                    EmbyPlaybackFailure(
                        item,
                        source,
                        player.currentPosition.coerceAtLeast(0L),
                        duration.value,
                        failure.errorCodeName,
                    ),
                )
            }
        }
}

/*
 * Reacts to Media3 analytics for one Emby item. It marks and reports the first rendered frame,
 * keeps the video aspect ratio current, and compares each new video input format with the previous
 * one. It reads and writes Compose MutableState and a Ref holder owned by the caller. After the
 * first frame, a qualifying format change records the position and bumps decoderResetGeneration,
 * with a 30-second guard against repeat resets.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackSource
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class EmbyHdrTestPlayerAnalyticsListener(
    private val onPlaybackEvent: (EmbyPlaybackEvent) -> Unit,
    private val player: ExoPlayer,
    private val firstFrameRendered: MutableState<Boolean>,
    private val item: EmbyMediaItem,
    private val source: EmbyPlaybackSource,
    private val position: MutableState<Long>,
    private val duration: MutableState<Long>,
    private val playing: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val lastVideoInputFormat: Ref.ObjectRef<Format?>,
    private val onPositionChanged: (Long) -> Unit,
    private val videoAspectRatio: MutableState<Float>,
    private val lastDecoderResetPositionMs: MutableState<Long>,
    private val mediaStartPositionMs: MutableState<Long>,
    private val decoderResetGeneration: MutableState<Int>
) : AnalyticsListener {
    /**
     * Sets firstFrameRendered, which gates the reset path in onVideoInputFormatChanged, then
     * reports a FIRST_FRAME event at the player's current position.
     */
    override fun onRenderedFirstFrame(
        eventTime: AnalyticsListener.EventTime,
        output: Any,
        renderTimeMs: Long
    ) {
        firstFrameRendered.value = true
        onPlaybackEvent(
            player.playbackEvent(
                item = item,
                source = source,
                position = position,
                duration = duration,
                playing = playing,
                eventName = EmbyPlaybackEventName.FIRST_FRAME,
                positionMs = player.currentPosition
            )
        )
        status.value = "Media3 首帧已显示"
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Skips unknown sizes. For example, 1440x1080 with pixelWidthHeightRatio 1.333 gives 1.333
        // × 1.333 ≈ 1.78. The 0.01 floor keeps a zero pixel ratio from producing zero.
        if (format.width > 0 && format.height > 0) {
            videoAspectRatio.value = format.width.toFloat() / format.height.toFloat() *
                format.pixelWidthHeightRatio.coerceAtLeast(0.01f)
        }
        val previousFormat = lastVideoInputFormat.element
        val isBluRayAvc = media3DiscStreamUrl(source) != null &&
            format.sampleMimeType == MimeTypes.VIDEO_H264
        // This is never true for the first format, because previousFormat is null then.
        val requiresDecoderReset = previousFormat != null &&
            (
                !previousFormat.initializationDataEquals(format) ||
                    previousFormat.width != format.width ||
                    previousFormat.height != format.height ||
                    previousFormat.pixelWidthHeightRatio != format.pixelWidthHeightRatio ||
                    previousFormat.colorInfo != format.colorInfo
                )
        // The reuse check passes when the evaluation is null or its result is anything other than
        // REUSE_RESULT_NO.
        if (isBluRayAvc &&
            firstFrameRendered.value &&
            requiresDecoderReset &&
            decoderReuseEvaluation?.result != DecoderReuseEvaluation.REUSE_RESULT_NO
        ) {
            val currentPositionMs = player.currentPosition.coerceAtLeast(0L)
            // Long.MIN_VALUE means no reset yet and is tested first, so abs never sees it. For
            // example, a last reset at 120000 ms and a current position of 135000 ms differ by
            // 15000, so no reset happens; a current position of 160000 ms differs by 40000, so a
            // reset happens.
            val shouldRestartFromCachedPosition =
                lastDecoderResetPositionMs.value == Long.MIN_VALUE ||
                    abs(lastDecoderResetPositionMs.value - currentPositionMs) >= 30_000L
            if (shouldRestartFromCachedPosition) {
                lastDecoderResetPositionMs.value = currentPositionMs
                mediaStartPositionMs.value = currentPositionMs
                onPositionChanged(currentPositionMs)
                decoderResetGeneration.value++
            }
        }
        // Stored on every call, so the next change is compared against this format.
        lastVideoInputFormat.element = format
    }
}

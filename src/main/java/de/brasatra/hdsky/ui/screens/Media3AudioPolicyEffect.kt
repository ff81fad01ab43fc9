/*
 * Builds an ExoPlayer from a custom renderers factory and links it to the audio output and delay
 * registries. Those registries hold the factory's audio state and delay controller for the player.
 * A composable effect then watches speed and audio delay. Encoded audio is only kept when playback
 * is at 1x with zero delay. When the current setting no longer matches, the effect hands back
 * position, play state and the new flag so a caller can rebuild the player.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import de.brasatra.hdsky.media.Media3AudioDelayRegistry
import de.brasatra.hdsky.media.Media3AudioOutputRegistry
import de.brasatra.hdsky.media.Media3ProfessionalRenderersFactory

internal fun createProfessionalMedia3Player(
    context: Context,
    softwareVideo: Boolean,
    audioDelayMs: Long,
    allowEncoded: Boolean,
    indexedDisc: Boolean,
    rate: Float,
): ExoPlayer {
    val renderersFactory = Media3ProfessionalRenderersFactory(
        context = context,
        preferSoftwareVideo = softwareVideo,
        initialAudioDelayMs = audioDelayMs,
        allowEncodedAudio = allowEncoded,
    )
    if (softwareVideo) {
        // Software mode uses a shared selector. Otherwise the default decoder list is reordered so
        // hardware-accelerated decoders come first. The sort is stable, so the existing order
        // holds within each group.
        renderersFactory.setMediaCodecSelector(softwareVideoCodecSelector)
    } else {
        // 硬件解码器优先
        renderersFactory.setMediaCodecSelector { mimeType, secure, tunneling ->
            MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling)
                .sortedBy { if (it.hardwareAccelerated) 0 else 1 }
        }
    }
    // Minimum and maximum buffer are both 50 s. Playback starts after the default amount, and
    // resumes after a rebuffer once 10 s are buffered. There is a 32 MiB byte target, and the size
    // limit is not overridden by the time thresholds.
    return ExoPlayer.Builder(context, renderersFactory)
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    50_000,
                    50_000,
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                    10_000,
                )
                .setTargetBufferBytes(32 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build(),
        )
        .build().also { player ->
            Media3AudioOutputRegistry.register(player, renderersFactory.audioOutputState)
            // Registering both controllers ties them to this player instance so other code can
            // reach them through the registries.
            Media3AudioDelayRegistry.register(player, renderersFactory.audioDelayController)
            @Suppress("DEPRECATION")
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            // 按关键帧精度跳转。
            player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
            // Requested speeds outside 0.25–3x are clamped. For example, 4 becomes 3.
            player.setPlaybackSpeed(rate.coerceIn(0.25f, 3f))
        }
}

@Composable
internal fun Media3AudioPolicyEffect(
    player: ExoPlayer,
    rate: Float,
    delayMs: Long,
    allowEncoded: Boolean,
    onReconfigure: (Long, Boolean, Boolean) -> Unit,
) {
    LaunchedEffect(player, rate, delayMs) {
        // Encoded audio is wanted only at exactly 1x speed with no delay. For example, rate 1.5
        // with allowEncoded true gives desired=false, which triggers a reconfigure with the
        // position clamped to at least 0.
        val desired = rate == 1f && delayMs == 0L
        if (desired != allowEncoded) {
            onReconfigure(
                player.currentPosition.coerceAtLeast(0),
                player.playWhenReady,
                desired,
            )
        }
    }
}

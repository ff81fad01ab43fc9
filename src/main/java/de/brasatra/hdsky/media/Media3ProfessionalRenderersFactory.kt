/*
 * Builds the player's renderers so that FFmpeg audio and video decoders sit beside the MediaCodec
 * ones, with their place in each list set by the constructor flags. buildAudioSink wraps a
 * DefaultAudioSink, which carries the delay controller's processor, in Media3AutoAudioSink. The
 * base factory hands that sink to the audio renderers, including the FFmpeg one added here. The
 * two fields are created once per factory and shared with every sink it builds.
 */
package de.brasatra.hdsky.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import de.brasatra.hdsky.media.ffmpeg.FfmpegVideoLibrary
import de.brasatra.hdsky.media.ffmpeg.FfmpegVideoRenderer

internal class Media3ProfessionalRenderersFactory(
    context: Context,
    private val preferSoftwareVideo: Boolean,
    initialAudioDelayMs: Long = 0L,
    private val allowEncodedAudio: Boolean = true
) : DefaultRenderersFactory(context) {
    /**
     * Passed to every Media3AutoAudioSink built by this factory, so the same instance is shared by
     * all of them.
     */
    internal val audioOutputState = Media3AudioOutputState()
    /**
     * Its processor joins each sink's processor chain, which runs on decoded PCM, so the delay is
     * applied to decoded audio.
     */
    internal val audioDelayController = Media3AudioDelayController(initialAudioDelayMs)

    init {
        // The base class passes this mode to the video renderers, while buildAudioRenderers picks
        // its own mode from allowEncodedAudio.
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_PREFER)
        setEnableDecoderFallback(true)
    }

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink {
        val sink = DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf<AudioProcessor>(audioDelayController.processor))
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
        // The wrapper is what the base factory passes on as audioSink, so the renderers write
        // through it and not straight to the DefaultAudioSink.
        return Media3AutoAudioSink(sink, allowEncodedAudio, audioOutputState)
    }

    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: android.os.Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>
    ) {
        super.buildAudioRenderers(
            context,
            if (allowEncodedAudio) EXTENSION_RENDERER_MODE_ON else EXTENSION_RENDERER_MODE_PREFER,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out
        )
        // The base class may already have loaded the FFmpeg audio renderer through the extension
        // mode, and adding it again would list it twice.
        if (out.any { it is FfmpegAudioRenderer }) return
        if (!FfmpegLibrary.isAvailable()) return
        val ffmpegRenderer = FfmpegAudioRenderer(eventHandler, eventListener, audioSink)
        // Example: out is [MediaCodecAudioRenderer] and allowEncodedAudio is false, so the index
        // is 0 and FFmpeg is inserted at 0, giving [FFmpeg, MediaCodec]. If no MediaCodec renderer
        // exists, the index is -1 and FFmpeg is appended.
        val mediaCodecRendererIndex = out.indexOfFirst { it is MediaCodecAudioRenderer }
        // Without encoded passthrough, FFmpeg decoding goes ahead of the MediaCodec audio renderer.
        when {
            !allowEncodedAudio && mediaCodecRendererIndex >= 0 -> out.add(mediaCodecRendererIndex, ffmpegRenderer)
            else -> out.add(ffmpegRenderer)
        }
    }

    override fun buildTextRenderers(
        context: Context,
        output: TextOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>
    ) {
        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out)
        for (renderer in out.filterIsInstance<androidx.media3.exoplayer.text.TextRenderer>()) {
            // Every text renderer uses legacy subtitle decoding.
            renderer.experimentalSetLegacyDecodingEnabled(true)
        }
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: android.os.Handler,
        eventListener: VideoRendererEventListener,
        allowedJoiningTimeMs: Long,
        out: ArrayList<Renderer>
    ) {
        super.buildVideoRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            allowedJoiningTimeMs,
            out
        )
        // When the FFmpeg video library can't load, only the base class's renderers remain.
        if (!FfmpegVideoLibrary.isAvailable()) return
        val renderer = FfmpegVideoRenderer(
            allowedJoiningTimeMs,
            eventHandler,
            eventListener,
            50
        )
        // When several renderers support a track, the earlier one is chosen. Index 0 makes FFmpeg
        // win; otherwise it is used only for formats the earlier renderers reject.
        if (preferSoftwareVideo) out.add(0, renderer) else out.add(renderer)
    }
}

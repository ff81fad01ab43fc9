/*
 * Wraps an audio sink to optionally refuse compressed passthrough formats and to report what kind
 * of output is actually playing. When allowEncoded is false, any non-raw format gets support level
 * 0, which forces decoding to PCM. configure remembers the input format, and each accepted buffer
 * then updates the shared output state to either PCM or compressed audio with its MIME type.
 */
package de.brasatra.hdsky.media

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import java.nio.ByteBuffer

@OptIn(UnstableApi::class)
class Media3AutoAudioSink(
    private val delegate: AudioSink,
    private val allowEncoded: Boolean,
    private val runtime: Media3AudioOutputState
) : ForwardingAudioSink(delegate) {

    private var configuredFormat: Format? = null

    /**
     * Zero is the unsupported level, so supportsFormat applies the same filter.
     */
    override fun supportsFormat(format: Format): Boolean = getFormatSupport(format) != 0

    override fun getFormatSupport(format: Format): Int {
        if (!allowEncoded && format.sampleMimeType != MimeTypes.AUDIO_RAW) return 0
        return delegate.getFormatSupport(format)
    }

    override fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        delegate.configure(inputFormat, specifiedBufferSize, outputChannels)
        configuredFormat = inputFormat
        runtime.description = "自动 · 正在初始化音频输出"
    }

    override fun handleBuffer(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        encodedAccessUnitCount: Int
    ): Boolean {
        val accepted = delegate.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
        // A rejected buffer is offered again later, so the state is updated only once data is
        // accepted.
        if (!accepted) return false
        val format = configuredFormat ?: return true
        val isRaw = format.sampleMimeType == MimeTypes.AUDIO_RAW
        runtime.encoded = !isRaw
        runtime.description = if (isRaw) {
            "自动 · PCM 解码输出"
        } else {
            "自动 · 压缩音频输出 (${format.sampleMimeType})"
        }
        return true
    }
}

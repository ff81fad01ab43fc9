/*
 * Shifts PCM audio in time by the shared delay: a positive delay inserts leading silence, and a
 * negative delay drops leading audio. onFlush converts the delay into a frame count and sets one
 * of two byte counters. queueInput then consumes that counter on the following buffers, dropping
 * input first and prepending silence once. onConfigure rejects non-PCM encodings and records the
 * delay that getDurationAfterProcessorApplied adds to durations. A change to the delay takes
 * effect only at the next flush or configure.
 */
package de.brasatra.hdsky.media

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong

@OptIn(UnstableApi::class)
class Media3AudioDelayProcessor(
    private val delayMs: AtomicLong
) : BaseAudioProcessor() {
    private var leadingSilenceBytes = 0
    private var leadingDropBytes = 0
    private var streamDelayMs = 0L

    override fun queueInput(inputBuffer: ByteBuffer) {
        val audioFormat = inputAudioFormat
        if (audioFormat.bytesPerFrame <= 0) return
        // The drop can span several input buffers; the counter carries over until it reaches zero.
        if (leadingDropBytes > 0) {
            val drop = minOf(leadingDropBytes, inputBuffer.remaining())
            inputBuffer.position(inputBuffer.position() + drop)
            leadingDropBytes -= drop
        }
        val inputBytes = inputBuffer.remaining()
        if (inputBytes == 0 && leadingSilenceBytes == 0) return
        // Silence and input share one output buffer, so the whole delay is emitted ahead of the
        // first real audio.
        val output = replaceOutputBuffer(leadingSilenceBytes + inputBytes)
        writeSilence(output, leadingSilenceBytes)
        leadingSilenceBytes = 0
        output.put(inputBuffer)
        output.flip()
    }

    override fun getDurationAfterProcessorApplied(durationUs: Long): Long =
        durationUs + streamDelayMs * 1_000L

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding !in PCM_ENCODINGS) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        streamDelayMs = delayMs.get().coerceIn(-5_000L, 5_000L)
        return inputAudioFormat
    }

    override fun onFlush() {
        val bytesPerFrame = inputAudioFormat.bytesPerFrame.coerceAtLeast(1)
        // For example, 200 ms at 48000 Hz gives 9600 frames; with 16-bit stereo at 4 bytes per
        // frame, that is 38400 bytes of silence.
        val frames = (delayMs.get().coerceIn(-5_000L, 5_000L) * inputAudioFormat.sampleRate.toDouble() / 1_000.0)
            .roundToLong()
            .coerceIn(-5L * inputAudioFormat.sampleRate, 5L * inputAudioFormat.sampleRate)
        streamDelayMs = delayMs.get().coerceIn(-5_000L, 5_000L)
        leadingSilenceBytes = if (frames > 0L) (frames * bytesPerFrame).toInt() else 0
        leadingDropBytes = if (frames < 0L) ((-frames) * bytesPerFrame).toInt() else 0
    }

    private fun writeSilence(output: ByteBuffer, byteCount: Int) {
        var remaining = byteCount
        while (remaining > 0) {
            val chunk = minOf(remaining, ZERO_BYTES.size)
            output.put(ZERO_BYTES, 0, chunk)
            remaining -= chunk
        }
    }

    private companion object {
        val PCM_ENCODINGS = setOf(
            C.ENCODING_PCM_8BIT,
            C.ENCODING_PCM_16BIT,
            C.ENCODING_PCM_16BIT_BIG_ENDIAN,
            C.ENCODING_PCM_24BIT,
            C.ENCODING_PCM_24BIT_BIG_ENDIAN,
            C.ENCODING_PCM_32BIT,
            C.ENCODING_PCM_32BIT_BIG_ENDIAN,
            C.ENCODING_PCM_FLOAT,
        )
        val ZERO_BYTES = ByteArray(4096)
    }
}

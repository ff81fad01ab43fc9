/*
 * Turns each PES packet of a transport-stream elementary stream into one audio sample without
 * parsing it, using the given MIME type and language for the track format. The extractor calls
 * packetStarted, then consume one or more times, then packetFinished. Bytes are collected in the
 * sample buffer between these calls and written out as a single key-frame sample stamped with the
 * packet's timestamp.
 */
package de.brasatra.hdsky.ui.screens

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.ts.ElementaryStreamReader
import androidx.media3.extractor.ts.TsPayloadReader
import java.io.ByteArrayOutputStream

internal class PassthroughElementaryStreamReader(
    private val mimeType: String,
    private val language: String?,
) : ElementaryStreamReader {
    private val sample = ByteArrayOutputStream()
    private var output: TrackOutput? = null
    private var sampleTimeUs: Long = C.TIME_UNSET

    override fun seek() {
        sample.reset()
        sampleTimeUs = C.TIME_UNSET
    }

    override fun createTracks(output: ExtractorOutput, idGenerator: TsPayloadReader.TrackIdGenerator) {
        // Assigns the id that trackId and formatId report below.
        idGenerator.generateNewId()
        val trackOutput = output.track(idGenerator.trackId, C.TRACK_TYPE_AUDIO)
        this.output = trackOutput
        trackOutput?.format(
            Format.Builder()
                .setId(idGenerator.formatId)
                .setSampleMimeType(mimeType)
                .setLanguage(language)
                .build(),
        )
    }

    override fun packetStarted(pesTimeUs: Long, flags: Int) {
        // Clearing here drops leftovers from a packet that was not emitted.
        sample.reset()
        sampleTimeUs = pesTimeUs
    }

    override fun consume(data: ParsableByteArray) {
        val length = data.bytesLeft()
        if (length <= 0) return
        val bytes = ByteArray(length)
        data.readBytes(bytes, 0, length)
        sample.write(bytes, 0, length)
    }

    override fun packetFinished(preserveEnd: Boolean) {
        val bytes = sample.toByteArray()
        val destination = output ?: return
        // A packet with no bytes or no timestamp is skipped, and its bytes stay buffered until the
        // next packetStarted or seek clears them.
        if (bytes.isEmpty() || sampleTimeUs == C.TIME_UNSET) return
        destination.sampleData(ParsableByteArray(bytes), bytes.size)
        destination.sampleMetadata(sampleTimeUs, C.BUFFER_FLAG_KEY_FRAME, bytes.size, 0, null)
        sample.reset()
    }
}

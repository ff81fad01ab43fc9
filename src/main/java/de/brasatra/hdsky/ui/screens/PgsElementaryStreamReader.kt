/*
 * Rebuilds PGS subtitle display sets from a transport-stream elementary stream and writes each
 * complete set to a text track as one key-frame sample. The input is a run of segments, each with
 * a 3-byte header (type byte, then a big-endian payload length). Headers and payloads may be split
 * across consume calls, so headerBytes and remaining record how far the current segment has been
 * read. Every header and payload byte goes into the display buffer. When a segment of type
 * SEGMENT_DISPLAY_END is complete, the buffer is emitted and cleared. Sample timing comes from PES
 * timestamps, not from the segments.
 */
package de.brasatra.hdsky.ui.screens

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.ts.ElementaryStreamReader
import androidx.media3.extractor.ts.TsPayloadReader
import java.io.ByteArrayOutputStream

@OptIn(UnstableApi::class)
class PgsElementaryStreamReader(
    private val language: String?,
) : ElementaryStreamReader {
    private val display = ByteArrayOutputStream()
    private val header = ByteArray(3)
    private var output: TrackOutput? = null
    private var headerBytes = 0
    private var remaining = 0
    private var pesTime = C.TIME_UNSET
    private var segmentTime = C.TIME_UNSET
    private var displayTime = C.TIME_UNSET
    /**
     * The type of the segment being read, taken from its header.
     */
    private var type = 0

    /**
     * Drops any half-read segment and display set so that parsing restarts at the next segment
     * header.
     */
    override fun seek() {
        display.reset()
        headerBytes = 0
        remaining = 0
        pesTime = C.TIME_UNSET
        segmentTime = C.TIME_UNSET
        displayTime = C.TIME_UNSET
    }

    override fun createTracks(output: ExtractorOutput, idGenerator: TsPayloadReader.TrackIdGenerator) {
        idGenerator.generateNewId()
        val trackOutput = output.track(idGenerator.trackId, C.TRACK_TYPE_TEXT)
        this.output = trackOutput
        trackOutput!!.format(
            Format.Builder()
                .setId(idGenerator.formatId)
                .setSampleMimeType(MimeTypes.APPLICATION_PGS)
                .setLanguage(language)
                .build(),
        )
    }

    override fun packetStarted(pesTimeUs: Long, flags: Int) {
        // A packet without a timestamp keeps the previous one, so its segments inherit that time.
        if (pesTimeUs != C.TIME_UNSET) pesTime = pesTimeUs
    }

    override fun consume(data: ParsableByteArray) {
        while (data.bytesLeft() > 0) {
            if (headerBytes < 3) {
                // The time is taken when the first header byte arrives, so a header split across
                // packets uses the time of the packet where it began.
                if (headerBytes == 0) segmentTime = pesTime
                val count = minOf(3 - headerBytes, data.bytesLeft())
                data.readBytes(header, headerBytes, count)
                headerBytes += count
                // The header is still incomplete, so the next consume call continues filling it.
                if (headerBytes < 3) return
                type = header[0].toInt() and 0xFF
                // For example, header bytes 0x16 0x00 0x13 give type 0x16 and remaining 19.
                remaining = ((header[1].toInt() and 0xFF) shl 8) or (header[2].toInt() and 0xFF)
                // Written as a subtraction so the check does not add to the buffer size. With
                // MAX_DISPLAY_SET_BYTES - 10 bytes already buffered and remaining 20, it throws.
                if (display.size() > MAX_DISPLAY_SET_BYTES - remaining) {
                    throw ParserException.createForMalformedContainer("PGS display set is too large", null)
                }
                // The first segment of a set supplies its time. A SEGMENT_DISPLAY_BEGINNING
                // segment with a known time replaces it.
                if (display.size() == 0) displayTime = segmentTime
                if (type == SEGMENT_DISPLAY_BEGINNING && segmentTime != C.TIME_UNSET) {
                    displayTime = segmentTime
                }
                display.write(header)
            }
            if (remaining > 0) {
                val count = minOf(remaining, data.bytesLeft())
                val bytes = ByteArray(count)
                data.readBytes(bytes, 0, count)
                display.write(bytes)
                remaining -= count
                if (remaining > 0) return
            }
            // A zero-length payload skips straight to here. Only an end segment triggers output,
            // and resetting headerBytes starts the next segment's header.
            if (type == SEGMENT_DISPLAY_END) emit()
            headerBytes = 0
        }
    }

    private fun emit() {
        val destination = output
        // Without an output or a time, the set is still discarded below, so it is not carried into
        // the next set.
        if (destination != null && displayTime != C.TIME_UNSET) {
            val bytes = display.toByteArray()
            destination.sampleData(ParsableByteArray(bytes), bytes.size)
            destination.sampleMetadata(displayTime, C.BUFFER_FLAG_KEY_FRAME, bytes.size, 0, null)
        }
        display.reset()
        displayTime = C.TIME_UNSET
    }

    /**
     * Emission follows segment boundaries rather than PES packet ends, so nothing happens here.
     */
    override fun packetFinished(preserveEnd: Boolean) = Unit

    private companion object {
        const val SEGMENT_DISPLAY_END = 0x80
        const val SEGMENT_DISPLAY_BEGINNING = 0x16

        // 4 MiB minus the 3-byte segment header
        const val MAX_DISPLAY_SET_BYTES = 4 * 1024 * 1024 - 3
    }
}

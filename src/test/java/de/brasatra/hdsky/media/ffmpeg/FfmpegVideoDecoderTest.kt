/*
 * Encodes short H.264 and HEVC clips with the ffmpeg command-line tool, splits each into access
 * units and feeds them one per input buffer through FfmpegVideoDecoder, followed by an
 * end-of-stream buffer. Input queuing and output polling share one loop, so neither side has to
 * wait for the other. Every decoded frame must be 64x48 with the first sample of each plane near
 * red, and the kept timestamps must run 0, 100 ms, 200 ms and so on without a gap.
 */
package de.brasatra.hdsky.media.ffmpeg

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FfmpegVideoDecoderTest {
    /**
     * Thirty red 64x48 frames from ffmpeg, cut at the access unit delimiters it inserts. No B-frames, so
     * decode order is display order; more frames than a threaded decoder holds back, as the end of
     * stream is not drained.
     */
    private fun accessUnits(encoder: String, format: String, isDelimiter: (Int) -> Boolean): List<ByteArray> {
        val file = File.createTempFile("frames", ".$format")
        val process = ProcessBuilder(
            "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=red:size=64x48:rate=10", "-frames:v", "30",
            "-c:v", encoder, "-bf", "0", "-pix_fmt", "yuv420p", "-bsf:v", "${format}_metadata=aud=insert", "-f", format, file.path
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        // The ffmpeg output is the assertion message, so a missing encoder or a bad option shows
        // up in the failure.
        assertEquals(output, 0, process.waitFor())
        val stream = file.readBytes().also { file.delete() }
        // A start code is 00 00 01, and the byte after it is the NAL header. For H.264 the type is
        // in its low five bits (9 is the delimiter). For HEVC it is in bits 1 to 6 (35 is the
        // delimiter).
        val starts = (0 until stream.size - 3).filter {
            stream[it].toInt() == 0 && stream[it + 1].toInt() == 0 && stream[it + 2].toInt() == 1 &&
                isDelimiter(stream[it + 3].toInt() and 0xFF)
        }
        // Each unit runs from one delimiter to the next, and the last one runs to the end of the
        // stream. Bytes before the first delimiter are dropped.
        return starts.mapIndexed { i, start -> stream.copyOfRange(start, starts.getOrElse(i + 1) { stream.size }) }
    }

    @Test
    fun decodesH264AndHevcFramesToYuvPlanes() {
        val h264 = accessUnits("libx264", "h264") { it and 0x1F == 9 }
        // As MP4 and Matroska give H.264: the SPS and the PPS out of band, one initialization data entry each.
        val first = h264[0]
        // The first access unit is split at every start code. The NAL units of type 7 and 8 become
        // the initialization data, and the rest of that unit is joined back into one buffer.
        val starts = (0 until first.size - 3).filter { first[it].toInt() == 0 && first[it + 1].toInt() == 0 && first[it + 2].toInt() == 1 }
        val (parameterSets, rest) = starts.mapIndexed { i, start -> first.copyOfRange(start, starts.getOrElse(i + 1) { first.size }) }
            .partition { it[3].toInt() and 0x1F in 7..8 }
        // Three runs: H.264 with its parameter sets in band, H.264 with them out of band, and HEVC
        // in band.
        val streams = listOf(
            Triple(MimeTypes.VIDEO_H264, emptyList(), h264),
            Triple(MimeTypes.VIDEO_H264, parameterSets, listOf(rest.reduce { a, b -> a + b }) + h264.drop(1)),
            Triple(MimeTypes.VIDEO_H265, emptyList(), accessUnits("libx265", "hevc") { it shr 1 and 0x3F == 35 })
        )
        for ((mimeType, initializationData, units) in streams) {
            assertTrue(mimeType, FfmpegVideoLibrary.supportsFormat(mimeType))
            val decoder = FfmpegVideoDecoder(Format.Builder().setSampleMimeType(mimeType).setWidth(64).setHeight(48).setInitializationData(initializationData).build())
            val times = mutableListOf<Long>()
            var queued = 0
            var ended = false
            val deadline = System.currentTimeMillis() + 20_000
            while (!ended && System.currentTimeMillis() < deadline) {
                // The test accepts one buffer more than there are units, and that last buffer
                // carries only the end-of-stream flag.
                if (queued <= units.size) decoder.dequeueInputBuffer()?.let { input ->
                    if (queued == units.size) {
                        input.addFlag(C.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        input.ensureSpaceForWrite(units[queued].size)
                        input.data!!.put(units[queued])
                        // Unit n gets n × 100 ms, so unit 3 is at 300000 µs.
                        input.timeUs = queued * 100_000L
                    }
                    decoder.queueInputBuffer(input)
                    queued++
                }
                decoder.dequeueOutputBuffer()?.let { frame ->
                    ended = frame.isEndOfStream
                    // Frames the decoder marks to skip are released without being counted.
                    if (!ended && !frame.shouldBeSkipped) {
                        times += frame.timeUs
                        assertEquals(64 to 48, frame.width to frame.height)
                        // Red in limited-range BT.601: Y 81, U 90, V 240.
                        val planes = frame.yuvPlanes!!.map { it.get(0).toInt() and 0xFF }
                        listOf(81, 90, 240).zip(planes).forEach { (expected, value) ->
                            assertEquals(expected.toDouble(), value.toDouble(), 4.0)
                        }
                    }
                    frame.release()
                }
                // A short pause keeps the polling loop from spinning while no buffer is free. The
                // deadline ends the run if end of stream never comes out.
                Thread.sleep(2)
            }
            decoder.release()
            assertTrue(mimeType, ended && times.isNotEmpty())
            // Timestamps must equal their own index × 100 ms, so a dropped or reordered frame
            // fails even if frames stop before the last unit.
            assertEquals(times.indices.map { it * 100_000L }, times)
        }
    }
}

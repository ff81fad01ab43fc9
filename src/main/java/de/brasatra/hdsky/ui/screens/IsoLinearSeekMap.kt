/*
 * Gives a media player a seek map that estimates byte offsets by linear interpolation, assuming
 * bytes are spread evenly over the duration, and aligns each estimate to a 188-byte packet.
 */
package de.brasatra.hdsky.ui.screens

import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint

class IsoLinearSeekMap(
    durationMs: Long,
    private val streamBytes: Long
) : SeekMap {
    /**
     * Clamping before multiplying by 1000 keeps the microsecond value from overflowing on huge
     * millisecond durations.
     */
    private val durationUs = durationMs.coerceAtMost(Long.MAX_VALUE / 1000L) * 1000L
    /**
     * Start offset of the last full packet; streams shorter than 188 bytes send every seek to
     * offset 0.
     */
    private val lastPacketPosition = (streamBytes - 188L).coerceAtLeast(0L)

    override fun isSeekable(): Boolean = durationUs > 0L && streamBytes > 0L

    override fun getDurationUs(): Long = durationUs

    override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints {
        val clampedTimeUs = timeUs.coerceIn(0L, durationUs)
        val progress = if (durationUs == 0L) 0.0 else clampedTimeUs.toDouble() / durationUs.toDouble()
        // For example, 10000 ms and 18800 bytes give 18612 here, and seeking to 5000000 us yields
        // progress 0.5, raw 9306 and aligned 9212.
        val rawPosition = (progress * lastPacketPosition.toDouble()).toLong()
        // Snap the linear estimate down to a 188-byte transport stream packet boundary
        val alignedPosition = (rawPosition / 188L) * 188L
        return SeekMap.SeekPoints(SeekPoint(clampedTimeUs, alignedPosition))
    }
}

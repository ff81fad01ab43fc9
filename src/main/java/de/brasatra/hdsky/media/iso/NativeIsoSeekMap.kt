/*
 * Adapts native seek points, given as pairs of time in milliseconds and 192-byte packet offset,
 * into a Media3 SeekMap over the 188-byte stream. Entries always begin with (0, 0), drop invalid
 * pairs, and keep one entry per time sorted by time.
 */
package de.brasatra.hdsky.media.iso

import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint

class NativeIsoSeekMap(
    durationMs: Long, points: LongArray, streamBytes: Long
) : SeekMap {
    /**
     * multiplyExact throws ArithmeticException if the duration in microseconds overflows.
     */
    private val durationUs = Math.multiplyExact(durationMs, 1_000L)
    private val entries = buildList {
        add(SeekPoint(0L, 0L))
        // Walks the array in pairs, and an odd trailing value is ignored.
        for (pair in 0 until points.size - 1 step 2) {
            val timeMs = points[pair]
            val byte192 = points[pair + 1]
            val position = 188L * (byte192 / 192L)
            if (timeMs in 0 until durationMs && byte192 >= 0 && byte192 % 192L == 0L &&
                position < streamBytes
            ) add(SeekPoint(timeMs * 1_000L, position))
        }
    }.sortedWith(compareBy(SeekPoint::timeUs, SeekPoint::position))
        .distinctBy(SeekPoint::timeUs)

    override fun isSeekable() = entries.size > 1
    override fun getDurationUs() = durationUs

    override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints {
        val target = timeUs.coerceIn(0, durationUs)
        // Binary search for the last entry at or before the target.
        var index = 0
        var high = entries.lastIndex
        while (index < high) {
            // Rounding mid upward keeps the loop advancing when index = mid.
            val mid = (index + high + 1) / 2
            if (entries[mid].timeUs <= target) index = mid else high = mid - 1
        }
        val floor = entries[index]
        // With entries at 0 and 5 s, a 3 s target returns both, and a 5 s target returns only the
        // 5 s entry.
        return if (floor.timeUs < target && index < entries.lastIndex) {
            SeekMap.SeekPoints(floor, entries[index + 1])
        } else SeekMap.SeekPoints(floor)
    }
}

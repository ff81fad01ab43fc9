/*
 * Builds a NativeIsoSeekMap from a mix of valid and invalid (ms, byte offset) pairs. It checks
 * which points remain, how offsets map to 188-byte positions, and how a target time is bracketed.
 */
package de.brasatra.hdsky.media.iso

import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeIsoSeekMapTest {
    @Test
    fun keepsValidPointsOnePerTimeAndBracketsTheTarget() {
        // Offsets count 192-byte packets and come out as 188-byte positions, so 192 × 400 becomes
        // 188 × 400. Of the two points at 2 s, only the one at packet 100 remains.
        val map = NativeIsoSeekMap(
            10_000, longArrayOf(
                5_000, 192L * 400, 2_000, 192L * 150, 2_000, 192L * 100,
                7_000, 100, // not on a packet boundary
                10_000, 192, // at the duration
                8_000, 192L * 1000, // past the stream
                9_000 // odd trailing value
            ),
            188L * 1000
        )
        val start = SeekPoint(0, 0)
        val two = SeekPoint(2_000_000, 188L * 100)
        val five = SeekPoint(5_000_000, 188L * 400)
        assertEquals(SeekMap.SeekPoints(two, five), map.getSeekPoints(3_000_000))
        assertEquals(SeekMap.SeekPoints(five), map.getSeekPoints(5_000_000))
        assertEquals(SeekMap.SeekPoints(five), map.getSeekPoints(60_000_000))
        // Before the first kept point, the bracket starts at time 0, offset 0.
        assertEquals(SeekMap.SeekPoints(start, two), map.getSeekPoints(1))
        assertEquals(10_000_000L, map.durationUs)
        // When no pair is valid, the map is not seekable.
        assertFalse(NativeIsoSeekMap(1_000, longArrayOf(500, 7), 188).isSeekable)
    }
}

/*
 * Unit checks of wheelStop, luckyWheelTargetRotation, normalizeDegrees and mergeLuckySnapshot with
 * no UI. For a batch animation, matched regardless of case, wheelStop picks the featured prize and
 * otherwise the last stop. For a single spin it picks the last stop, then the featured prize, and
 * null when there is neither. The target rotation moves forward at least five and fewer than six
 * turns and brings the chosen segment under the pointer; an index out of range or a zero count
 * leaves the angle unchanged. A poll without a result keeps the earlier spin's result object.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.LuckySnapshot
import de.brasatra.hdsky.model.LuckySpinResult
import de.brasatra.hdsky.model.LuckyStop
import de.brasatra.hdsky.ui.screens.luckyWheelTargetRotation
import de.brasatra.hdsky.ui.screens.normalizeDegrees
import de.brasatra.hdsky.ui.screens.wheelStop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** The wheel's stop and rotation maths and the lucky snapshot merge behind G10. */
class LuckyWheelRulesTest {
    private val gold = LuckyStop("gold")
    private val star = LuckyStop("star")

    @Test
    fun aBatchStopsOnItsFeaturedPrizeASingleSpinOnItsLastStop() {
        assertEquals(gold, LuckySpinResult(animationMode = "batch", stops = listOf(star), featured = gold).wheelStop())
        assertEquals(star, LuckySpinResult(animationMode = "BATCH", stops = listOf(gold, star)).wheelStop())
        assertEquals(star, LuckySpinResult(animationMode = "single", stops = listOf(gold, star), featured = gold).wheelStop())
        assertEquals(gold, LuckySpinResult(animationMode = "single", featured = gold).wheelStop())
        assertEquals(null, LuckySpinResult().wheelStop())
    }

    @Test
    fun theWheelTurnsForwardAndBringsTheTargetSegmentUnderThePointer() {
        // Segment i is centred at -90 + i * 45 degrees (the pointer is at -90), so a turn of -i * 45 brings it up.
        for (current in listOf(0f, 30f, 725f, -100f)) {
            for (index in 0 until 8) {
                val target = luckyWheelTargetRotation(current, index, 8)
                assertEquals(normalizeDegrees(-index * 45f), normalizeDegrees(target), 0.01f)
                // Every target lies at least 1800 and less than 2160 degrees ahead of the current
                // angle.
                assertEquals(true, target - current >= 5 * 360f && target - current < 6 * 360f)
            }
        }
        // From 30 with 8 segments, index 2 needs an angle congruent to 270; the only such value in
        // 1830..2190 is 2070.
        assertEquals(2070f, luckyWheelTargetRotation(30f, 2, 8), 0.01f)
        // A NaN current angle acts as 0: with 6 segments of 60 degrees, index 2 needs -120, which
        // is 240, plus five turns gives 2040.
        assertEquals(1800f + 240f, luckyWheelTargetRotation(Float.NaN, 2, 6), 0.01f)
        // Index 8 of 8 is out of range and a count of 0 has no segments, so both calls return 30
        // unchanged.
        assertEquals(30f, luckyWheelTargetRotation(30f, 8, 8))
        assertEquals(30f, luckyWheelTargetRotation(30f, 0, 0))
    }

    @Test
    fun aPollWithoutAResultKeepsTheLastSpinsResult() {
        val spun = LuckySnapshot(freeSpins = 9, lastResult = LuckySpinResult(requestKey = "k1", stops = listOf(gold)))
        val polled = mergeLuckySnapshot(spun, LuckySnapshot(freeSpins = 8))
        assertEquals(8, polled.freeSpins)
        // assertSame checks that the same result object is kept, not an equal copy.
        assertSame(spun.lastResult, polled.lastResult)
        val next = LuckySpinResult(requestKey = "k2")
        assertSame(next, mergeLuckySnapshot(spun, LuckySnapshot(lastResult = next)).lastResult)
        // With no earlier snapshot and no new result, the merged result is null.
        assertEquals(null, mergeLuckySnapshot(null, LuckySnapshot()).lastResult)
    }
}

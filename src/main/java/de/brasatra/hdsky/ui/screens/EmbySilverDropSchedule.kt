/*
 * Generates EMBY_SILVER_DROP_COUNT increasing drop offsets in milliseconds. Each is at least
 * MIN_DROP_GAP_MS after the previous one, and the last is no later than LAST_DROP_MAX_MS.
 */
package de.brasatra.hdsky.ui.screens

import kotlin.random.Random

const val EMBY_SILVER_DROP_COUNT = 13
const val EMBY_SILVER_DROP_WINDOW_MS = 10_800_000L

private const val DROP_INTERVAL_MS = 840_000L
private const val DROP_JITTER_MS = 240_000L
private const val FIRST_DROP_MIN_MS = 480_000L
private const val FIRST_DROP_MAX_MS = 900_000L
private const val LAST_DROP_MAX_MS = 10_680_000L
private const val MIN_DROP_GAP_MS = 420_000L

internal fun buildEmbySilverDropSchedule(random: Random = Random.Default): List<Long> {
    val times = ArrayList<Long>(EMBY_SILVER_DROP_COUNT)
    var next = random.nextLong(FIRST_DROP_MIN_MS, FIRST_DROP_MAX_MS + 1)
    for (index in 0 until EMBY_SILVER_DROP_COUNT) {
        // Leave room for the remaining drops before LAST_DROP_MAX_MS and keep the minimum gap to the previous drop.
        val latest = LAST_DROP_MAX_MS - MIN_DROP_GAP_MS * (EMBY_SILVER_DROP_COUNT - index - 1)
        // For example, at index 0 the cap is 10,680,000 − 420,000×12 = 5,640,000. The lower bound
        // is applied second, so the minimum gap wins over the cap.
        val candidate = next.coerceAtMost(latest)
            .coerceAtLeast(if (times.isEmpty()) FIRST_DROP_MIN_MS else times.last() + MIN_DROP_GAP_MS)
        times.add(candidate)
        // The next target lies 600,000 to 1,080,000 ms after this drop, since 840,000 ± 240,000
        // with both ends inclusive.
        next = candidate + DROP_INTERVAL_MS + random.nextLong(-DROP_JITTER_MS, DROP_JITTER_MS + 1)
    }
    return times
}

/*
 * Builds a TodayInfo from nullable JSON, returning the default instance when no known key holds a
 * non-null value. Otherwise it fills each field through longValue or optString, with fallbacks and
 * clamped ranges.
 */
package de.brasatra.hdsky.model

import org.json.JSONObject

private val TODAY_INFO_KEYS = setOf(
    "income",
    "expense",
    "net",
    "remainingDrops",
    "freeSpins",
    "freeSpinLimit",
    "randomDropTotal",
    "randomDropThreshold",
    "medalDurations"
)

fun parseTodayInfo(item: JSONObject?): TodayInfo {
    // One present non-null key is enough, so {"net": "5"} gives available = true and leaves the
    // other numbers at their fallbacks.
    if (item == null || TODAY_INFO_KEYS.none { key -> item.has(key) && !item.isNull(key) }) {
        return TodayInfo()
    }
    return TodayInfo(
        available = true,
        income = longValue(item, "income"),
        expense = longValue(item, "expense"),
        net = longValue(item, "net"),
        remainingDrops = item.optString("remainingDrops", "聊天 3 · 游戏 3").ifBlank { "聊天 3 · 游戏 3" },
        freeSpins = longValue(item, "freeSpins").coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
        freeSpinLimit = longValue(item, "freeSpinLimit", 10L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
        randomDropTotal = longValue(item, "randomDropTotal").coerceAtLeast(0),
        randomDropThreshold = longValue(item, "randomDropThreshold", 2_000L).coerceAtLeast(1),
        medalDurations = item.optString("medalDurations", "无").ifBlank { "无" }
    )
}

// Strips ASCII and full-width thousands separators before parsing.
private fun longValue(json: JSONObject, key: String, fallback: Long = 0L): Long {
    val normalized = json.optString(key, "")
        .replace(",", "")
        .replace("，", "")
        .trim()

    // "1，234" gives 1234, while "12.5", "" or a missing key gives the fallback.
    return normalized.toLongOrNull() ?: fallback
}

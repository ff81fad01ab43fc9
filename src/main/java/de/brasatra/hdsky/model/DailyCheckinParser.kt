/*
 * Builds a DailyCheckin from JSON with opt lookups, so absent keys become defaults instead of
 * throwing.
 */
package de.brasatra.hdsky.model

import org.json.JSONObject

fun parseDailyCheckin(item: JSONObject?): DailyCheckin {
    if (item == null) return DailyCheckin()
    // A missing estimatedAmount copies amount, so {"amount":5} yields estimatedAmount 5.
    return DailyCheckin(
        date = item.optString("date", ""),
        checkedIn = item.optBoolean("checkedIn", false),
        amount = item.optLong("amount", 0L),
        source = item.optString("source", ""),
        baseAmount = item.optLong("baseAmount", 0L),
        bonusAmount = item.optLong("bonusAmount", 0L),
        estimatedAmount = item.optLong("estimatedAmount", item.optLong("amount", 0L)),
    )
}

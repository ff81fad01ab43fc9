/*
 * Builds auto-start settings from a game's autoStart object; when that object is absent, an empty
 * one is used, so every field takes its default.
 */
package de.brasatra.hdsky.model

import org.json.JSONObject

fun parseGameAutoStart(game: JSONObject, limits: JSONObject): GameAutoStartSettings {
    val raw = game.optJSONObject("autoStart") ?: JSONObject()
    // The amount default prefers minAnte, then minAmount, then 100; for example, limits
    // {minAmount: 50} with no stored amount gives amount 50.
    val minAmount = limits.optLong("minAnte", limits.optLong("minAmount", 100))
    return GameAutoStartSettings(
        enabled = raw.optBoolean("enabled", false),
        amount = raw.optLong("amount", minAmount),
        remainingRounds = raw.optInt("remainingRounds", 0),
        maxRounds = raw.optInt("maxRounds", 100),
        runningRoundId = raw.optLong("runningRoundId", 0),
        lastError = raw.optString("lastError", ""),
    )
}

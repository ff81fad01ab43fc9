/*
 * Turns a JSON array of feed objects into HorseFeed values in array order, dropping elements that
 * cannot be used.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray

fun parseHorseFeeds(items: JSONArray?): List<HorseFeed> {
    val feeds = mutableListOf<HorseFeed>()
    // A null array gives an empty list rather than an error.
    val list = items ?: return feeds
    for (i in 0 until list.length()) {
        val feed = list.optJSONObject(i) ?: continue
        val key = feed.optString("key", "").trim()
        // An element whose key is missing or only whitespace is skipped, so every returned feed
        // has a non-blank trimmed key.
        if (key.isBlank()) continue
        // The label falls back to the trimmed key, and the numeric fields fall back to zero.
        feeds += HorseFeed(
            key = key,
            label = feed.optString("label", key),
            amount = feed.optLong("amount", 0L),
            staminaGain = feed.optInt("staminaGain", 0),
            moodGain = feed.optInt("moodGain", 0),
            satietyGain = feed.optInt("satietyGain", 0)
        )
    }
    return feeds
}

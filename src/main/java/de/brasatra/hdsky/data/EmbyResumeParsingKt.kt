/*
 * Turns an Emby resume response into history entries. Parsing of each item is left to the caller's
 * parseItem, and only items with an id and a positive playback position are kept. Positions and
 * durations are converted from server ticks to milliseconds.
 */
@file:JvmName("EmbyResumeParsingKt")

package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.time.Instant
import org.json.JSONObject

/**
 * At 10,000 ticks per millisecond, 36,000,000,000 ticks give 3,600,000 ms, which is one hour.
 */
private const val TICKS_PER_MILLISECOND = 10_000L

internal fun parseEmbyResumeEntries(
    root: JSONObject,
    session: EmbySession,
    parseItem: (JSONObject, EmbySession) -> EmbyMediaItem
): List<EmbyHistoryEntry> {
    val items = root.optJSONArray("Items")
        ?: throw EmbyApiException("Emby 继续观看响应缺少 Items")
    return buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val media = parseItem(item, session)
            if (item.isNull("Id") || media.id.isBlank()) continue
            val userData = item.optJSONObject("UserData")
            val positionMs =
                (userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L) / TICKS_PER_MILLISECOND
            // Integer division makes anything under 10,000 ticks zero, so such items are dropped
            // just like unstarted ones.
            if (positionMs <= 0L) continue
            // The played time falls back from UserData.LastPlayedDate to DatePlayed, and then to 0
            // when neither one parses.
            add(
                EmbyHistoryEntry(
                    item = media,
                    positionMs = positionMs,
                    durationMs = media.runtimeTicks.coerceAtLeast(0L) / TICKS_PER_MILLISECOND,
                    lastPlayedAt = (userData?.optString("LastPlayedDate") ?: "").toEpochMillis()
                        ?: item.optString("DatePlayed").toEpochMillis()
                        ?: 0L
                )
            )
        }
    }
}

/**
 * Accepts only text that Instant.parse reads as an ISO-8601 instant; blank or malformed text gives
 * null instead of throwing.
 */
private fun String.toEpochMillis(): Long? = this
    .trim()
    .takeIf { it.isNotBlank() }
    ?.let { value -> runCatching { Instant.parse(value).toEpochMilli() }.getOrNull() }

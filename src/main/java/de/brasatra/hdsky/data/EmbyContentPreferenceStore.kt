/*
 * Keeps each item's audio, subtitle and playback-rate choices as one JSON object in
 * SharedPreferences, keyed by item id, and keeps a separate float rate per series. Loading an item
 * with a non-blank series id takes its stored choices but replaces the rate with the series rate.
 * Rates that are read back are clamped to the 0.5–2 range.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyMediaItem
import org.json.JSONObject

internal class EmbyContentPreferenceStore(private val preferences: SharedPreferences) {
    fun load(itemId: String): EmbyContentPlaybackPreference {
        // A missing entry gives default preferences; a stored rate of 3.0 reads back as 2.0.
        val item = read().optJSONObject(itemId) ?: return EmbyContentPlaybackPreference()
        return EmbyContentPlaybackPreference(
            item.optString("audio"),
            item.optString("subtitle"),
            item.optDouble("rate", 1.0).toFloat().coerceIn(0.5f, 2f)
        )
    }

    fun load(item: EmbyMediaItem): EmbyContentPlaybackPreference {
        val own = load(item.id)
        // When a series id is present, the series rate always wins, falling back to 1 if none was
        // saved, even over a rate stored for the item itself.
        val seriesId = item.seriesId?.takeIf(String::isNotBlank) ?: return own
        return own.copy(
            playbackRate = preferences.getFloat(
                "emby_series_rate_$seriesId",
                1f
            ).coerceIn(0.5f, 2f)
        )
    }

    fun persistSeriesRate(seriesId: String, rate: Float) {
        if (seriesId.isNotBlank()) {
            preferences.edit().putFloat(
                "emby_series_rate_$seriesId",
                rate.coerceIn(0.5f, 2f)
            ).apply()
        }
    }

    fun persist(itemId: String, value: EmbyContentPlaybackPreference) {
        if (itemId.isBlank()) return
        // This rewrites the whole map, and saving under an existing id replaces that entry.
        val root = read().put(
            itemId,
            JSONObject()
                .put("audio", value.preferredAudio)
                .put("subtitle", value.preferredSubtitle)
                .put("rate", value.playbackRate)
        )
        preferences.edit().putString(KEY_CONTENT_PREFERENCES, root.toString()).apply()
    }

    /**
     * Stored JSON that cannot be parsed reads as empty, so the next persist drops all earlier
     * entries.
     */
    private fun read(): JSONObject = runCatching {
        JSONObject(preferences.getString(KEY_CONTENT_PREFERENCES, "{}").orEmpty())
    }.getOrDefault(JSONObject())

    private companion object {
        const val KEY_CONTENT_PREFERENCES = "emby_content_playback_preferences"
    }
}

/*
 * Saves and restores the recently played list as one JSON array string under a single
 * SharedPreferences key. persist turns each entry and its media item into JSON objects, and load
 * reads them back, sorts them newest first and keeps at most MAX_HISTORY_SIZE. Item keys written
 * by itemToJson must match the keys read by itemFromJson, or that field comes back as its default.
 * A stored string that fails to parse yields an empty history, not a partial one.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import org.json.JSONArray
import org.json.JSONObject

class EmbyHistoryStore(private val preferences: SharedPreferences) {

    fun load(): List<EmbyHistoryEntry> {
        // No saved key means nothing has been persisted yet, so an empty list is returned without
        // parsing.
        val raw = preferences.getString(KEY_HISTORY, null) ?: return emptyList()
        // Any parse or construction failure inside this block discards the whole stored history
        // and returns an empty list.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Elements that are not objects, or that lack an "item" object, are skipped.
                    // Missing numeric fields read as 0, so such entries sort last.
                    val entryJson = array.optJSONObject(index) ?: continue
                    val itemJson = entryJson.optJSONObject("item") ?: continue
                    add(
                        EmbyHistoryEntry(
                            item = itemFromJson(itemJson),
                            positionMs = entryJson.optLong("positionMs"),
                            durationMs = entryJson.optLong("durationMs"),
                            lastPlayedAt = entryJson.optLong("lastPlayedAt")
                        )
                    )
                }
            }
                .sortedByDescending { it.lastPlayedAt }
                .take(MAX_HISTORY_SIZE)
        }.getOrElse { emptyList() }
    }

    fun persist(history: List<EmbyHistoryEntry>) {
        // Replaces the whole stored array with the given list, in the given order. apply() writes
        // in the background, so a load right after still sees the new value in memory.
        preferences.edit().putString(KEY_HISTORY, historyToJson(history)).apply()
    }

    private fun historyToJson(history: List<EmbyHistoryEntry>): String {
        val array = JSONArray()
        history.forEach { entry ->
            array.put(
                JSONObject()
                    .put("positionMs", entry.positionMs)
                    .put("durationMs", entry.durationMs)
                    .put("lastPlayedAt", entry.lastPlayedAt)
                    .put("item", itemToJson(entry.item))
            )
        }
        return array.toString()
    }

        /**
         * Only these fields are stored. Any other EmbyMediaItem property, such as cast, sizeBytes
         * or providerIds, gets its constructor default when restored. With org.json, putting a
         * null value removes the key, and it later reads back as "".
         */
        private fun itemToJson(item: EmbyMediaItem): JSONObject = JSONObject()
            .put("catalogWorkKey", item.catalogWorkKey)
            .put("directoryKind", item.directoryKind)
            .put("directoryContentVersion", item.directoryContentVersion)
            .put("directoryPosterPreferred", item.directoryPosterPreferred)
            .put("id", item.id)
            .put("name", item.name)
            .put("type", item.type)
            .put("year", item.year)
            .put("overview", item.overview)
            .put("imageTag", item.imageTag)
            .put("posterUrl", item.posterUrl)
            .put("backdropUrl", item.backdropUrl)
            .put("landscapeUrls", JSONArray(item.landscapeUrls))
            .put("runtimeTicks", item.runtimeTicks)
            .put("videoType", item.videoType)
            .put("container", item.container)
            .put("sortName", item.sortName)
            .put("premiereDate", item.premiereDate)
            .put("dateCreated", item.dateCreated)
            .put("path", item.path)
            .put("indexNumber", item.indexNumber)
            .put("parentIndexNumber", item.parentIndexNumber)
            .put("seriesId", item.seriesId)
            .put("seriesName", item.seriesName)
            .put("isFavorite", item.isFavorite)
            .put("isPlayed", item.isPlayed)
            .put("hasHdr", item.hasHdr)
            .put("has4k", item.has4k)
            .put("audioCodecs", JSONArray(item.audioCodecs))
            .put("album", item.album)
            .put("albumArtist", item.albumArtist)
            .put("artists", JSONArray(item.artists))
            .put("discNumber", item.discNumber)
            .put("genres", JSONArray(item.genres))

    /**
     * Missing strings become "", except name and type, which get fixed fallbacks. Missing numbers
     * become 0 and missing booleans false. Each string list drops blank elements, and an absent
     * array becomes an empty list.
     */
    private fun itemFromJson(json: JSONObject): EmbyMediaItem = EmbyMediaItem(
        id = json.optString("id"),
        name = json.optString("name", "未命名视频"),
        type = json.optString("type", "Video"),
        year = json.optInt("year"),
        overview = json.optString("overview"),
        runtimeTicks = json.optLong("runtimeTicks"),
        videoType = json.optString("videoType"),
        container = json.optString("container"),
        sortName = json.optString("sortName"),
        premiereDate = json.optString("premiereDate"),
        dateCreated = json.optString("dateCreated"),
        indexNumber = json.optInt("indexNumber"),
        parentIndexNumber = json.optInt("parentIndexNumber"),
        seriesId = json.optString("seriesId"),
        seriesName = json.optString("seriesName"),
        imageTag = json.optString("imageTag"),
        posterUrl = json.optString("posterUrl"),
        backdropUrl = json.optString("backdropUrl"),
        landscapeUrls = json.optJSONArray("landscapeUrls")?.let { array ->
            (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
        }.orEmpty(),
        path = json.optString("path"),
        isFavorite = json.optBoolean("isFavorite"),
        isPlayed = json.optBoolean("isPlayed"),
        hasHdr = json.optBoolean("hasHdr"),
        has4k = json.optBoolean("has4k"),
        audioCodecs = json.optJSONArray("audioCodecs")?.let { array ->
            (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
        }.orEmpty(),
        album = json.optString("album"),
        albumArtist = json.optString("albumArtist"),
        artists = json.optJSONArray("artists")?.let { array ->
            (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
        }.orEmpty(),
        discNumber = json.optInt("discNumber"),
        catalogWorkKey = json.optString("catalogWorkKey"),
        directoryKind = json.optString("directoryKind"),
        directoryContentVersion = json.optString("directoryContentVersion"),
        directoryPosterPreferred = json.optBoolean("directoryPosterPreferred"),
        genres = json.optJSONArray("genres")?.let { array ->
            (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
        }.orEmpty()
    )

    private companion object {
        // Renaming this key orphans any history already saved under the old one.
        const val KEY_HISTORY = "play_history"
        // Upper bound on entries returned by load.
        const val MAX_HISTORY_SIZE = 30
    }
}

/*
 * Persists the music player's per-account state in SharedPreferences as JSON strings: the play
 * queue, listening history, download records, repeat mode, shuffle flag and playback speed.
 * useAccount should be called with the active session first, because until then every key carries
 * the shared default scope. Items are encoded by musicItemToJson and decoded by musicItemFromJson.
 * The list loaders and repeatMode fall back to an empty list or default when stored text cannot be
 * parsed. Writes go through apply, so they are queued rather than committed before the method
 * returns.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicDownload
import de.brasatra.hdsky.model.EmbyMusicHistoryEntry
import de.brasatra.hdsky.model.EmbyMusicRepeatMode
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray
import org.json.JSONObject

internal class EmbyMusicLocalStore(private val preferences: SharedPreferences) {
    /**
     * Suffix added by scopedKey. It stays at the default value until useAccount runs, so anything
     * saved earlier lands under the default scope and is not seen after switching accounts.
     */
    private var accountScope = DEFAULT_SCOPE

    // Stored values are kept apart per server and user.
    fun useAccount(session: EmbySession) {
        // Example: server "Srv/" and user "7" give the scope "srv|7", so the shuffle flag is
        // stored under "music_shuffle_srv|7". Trimming and lowercasing make "SRV" and "srv/" share
        // one scope.
        accountScope =
            session.serverUrl.trimEnd('/').lowercase() + "|" + session.userId
    }

    fun loadQueue(): List<EmbyMediaItem> = loadItems(KEY_QUEUE)

    fun saveQueue(items: List<EmbyMediaItem>) = saveItems(KEY_QUEUE, items)

    fun loadHistory(): List<EmbyMusicHistoryEntry> =
        runCatching {
            // A missing key reads as "[]", and malformed JSON throws inside runCatching, which
            // yields an empty list. Entries that are not objects, have no item object, or whose
            // item has a blank id are skipped, while missing numbers read as 0.
            val array = JSONArray(preferences.getString(scopedKey(KEY_HISTORY), "[]"))
            buildList {
                repeat(array.length()) { index ->
                    val root = array.optJSONObject(index) ?: return@repeat
                    val item = root.optJSONObject("item")?.let { json ->
                        musicItemFromJson(json)
                    } ?: return@repeat
                    add(
                        EmbyMusicHistoryEntry(
                            item = item,
                            positionMs = root.optLong("positionMs", 0L),
                            durationMs = root.optLong("durationMs", 0L),
                            lastPlayedAt = root.optLong("lastPlayedAt", 0L),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())

    fun saveHistory(history: List<EmbyMusicHistoryEntry>) {
        val array = JSONArray()
        // Keeps only the first 50 entries in list order, so callers must put the entries to keep
        // at the front.
        history.take(MAX_HISTORY_SIZE).forEach { entry ->
            array.put(
                JSONObject()
                    .put("item", musicItemToJson(entry.item))
                    .put("positionMs", entry.positionMs)
                    .put("durationMs", entry.durationMs)
                    .put("lastPlayedAt", entry.lastPlayedAt),
            )
        }
        preferences.edit().putString(scopedKey(KEY_HISTORY), array.toString()).apply()
    }

    fun loadDownloads(): List<EmbyMusicDownload> =
        runCatching {
            val array = JSONArray(preferences.getString(scopedKey(KEY_DOWNLOADS), "[]"))
            buildList {
                repeat(array.length()) { index ->
                    val root = array.optJSONObject(index) ?: return@repeat
                    val item = root.optJSONObject("item")?.let { json ->
                        musicItemFromJson(json)
                    } ?: return@repeat
                    // A record without a file path is dropped on load, as is one whose item fails
                    // to decode; downloadId, status and the byte counts default to 0.
                    val filePath = root.optString("filePath")
                    if (filePath.isBlank()) return@repeat
                    add(
                        EmbyMusicDownload(
                            item = item,
                            downloadId = root.optLong("downloadId", 0L),
                            filePath = filePath,
                            status = root.optInt("status", 0),
                            bytesDownloaded = root.optLong("bytesDownloaded", 0L),
                            totalBytes = root.optLong("totalBytes", 0L),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())

    fun saveDownloads(downloads: List<EmbyMusicDownload>) {
        val array = JSONArray()
        // Unlike history, downloads are written with no size limit.
        downloads.forEach { download ->
            array.put(
                JSONObject()
                    .put("item", musicItemToJson(download.item))
                    .put("downloadId", download.downloadId)
                    .put("filePath", download.filePath)
                    .put("status", download.status)
                    .put("bytesDownloaded", download.bytesDownloaded)
                    .put("totalBytes", download.totalBytes),
            )
        }
        preferences.edit().putString(scopedKey(KEY_DOWNLOADS), array.toString()).apply()
    }

    fun repeatMode(): EmbyMusicRepeatMode =
        runCatching {
            // An unknown or stale enum name makes valueOf throw, and the result falls back to OFF.
            EmbyMusicRepeatMode.valueOf(preferences.getString(scopedKey(KEY_REPEAT_MODE), "OFF").orEmpty())
        }.getOrDefault(EmbyMusicRepeatMode.OFF)

    fun shuffleEnabled(): Boolean =
        preferences.getBoolean(scopedKey(KEY_SHUFFLE), false)

    /**
     * The speed is clamped on read as well as on write, so a stored 3.0 comes back as 2.0 and a
     * stored 0.1 as 0.5.
     */
    fun playbackSpeed(): Float =
        preferences.getFloat(scopedKey(KEY_SPEED), 1f).coerceIn(0.5f, 2f)

    /**
     * Repeat mode and shuffle share one editor, so both values are written by a single apply.
     */
    fun savePlaybackMode(repeatMode: EmbyMusicRepeatMode, shuffleEnabled: Boolean) {
        preferences.edit()
            .putString(scopedKey(KEY_REPEAT_MODE), repeatMode.name)
            .putBoolean(scopedKey(KEY_SHUFFLE), shuffleEnabled)
            .apply()
    }

    fun savePlaybackSpeed(speed: Float) {
        preferences.edit()
            .putFloat(scopedKey(KEY_SPEED), speed.coerceIn(0.5f, 2f))
            .apply()
    }

    private fun loadItems(key: String): List<EmbyMediaItem> =
        runCatching {
            val array = JSONArray(preferences.getString(scopedKey(key), "[]"))
            buildList {
                // Non-object entries and items with blank ids are skipped rather than failing the
                // whole list.
                repeat(array.length()) { index ->
                    array.optJSONObject(index)?.let(::musicItemFromJson)?.let(::add)
                }
            }
        }.getOrDefault(emptyList())

    private fun saveItems(key: String, items: List<EmbyMediaItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(musicItemToJson(item))
        }
        preferences.edit().putString(scopedKey(key), array.toString()).apply()
    }

    /**
     * For example, "music_queue" becomes "music_queue_default" before any call to useAccount.
     */
    private fun scopedKey(key: String): String = key + "_" + accountScope

    private companion object {
        const val KEY_QUEUE = "music_queue"

        const val KEY_HISTORY = "music_history"

        const val KEY_DOWNLOADS = "music_downloads"

        const val KEY_REPEAT_MODE = "music_repeat_mode"

        const val KEY_SHUFFLE = "music_shuffle"

        const val KEY_SPEED = "music_speed"

        /**
         * Upper bound on the entries written by saveHistory; loadHistory reads whatever is stored.
         */
        const val MAX_HISTORY_SIZE = 50

        const val DEFAULT_SCOPE = "default"
    }
}

/**
 * Field names here must match the ones musicItemFromJson reads, because the queue, history and
 * downloads all round-trip items through this pair.
 */
internal fun musicItemToJson(item: EmbyMediaItem): JSONObject =
    JSONObject()
        .put("id", item.id)
        .put("name", item.name)
        .put("type", item.type)
        .put("year", item.year)
        .put("overview", item.overview)
        .put("runtimeTicks", item.runtimeTicks)
        .put("container", item.container)
        .put("sortName", item.sortName)
        .put("premiereDate", item.premiereDate)
        .put("dateCreated", item.dateCreated)
        .put("indexNumber", item.indexNumber)
        .put("imageTag", item.imageTag)
        .put("posterUrl", "")
        .put("path", item.path)
        .put("isFavorite", item.isFavorite)
        .put("isPlayed", item.isPlayed)
        .put("album", item.album)
        .put("albumArtist", item.albumArtist)
        .put("artists", JSONArray(item.artists))
        .put("discNumber", item.discNumber)
        .put("genres", JSONArray(item.genres))

/**
 * Returns null when id is missing or blank, and every loader uses that to drop the entry. Other
 * absent fields fall back to empty strings, 0, false or empty lists, and type defaults to "Audio".
 */
internal fun musicItemFromJson(root: JSONObject): EmbyMediaItem? {
    val id = root.optString("id")
    if (id.isBlank()) return null
    // posterUrl is cut at the first "?", so "img.jpg?tag=1" becomes "img.jpg".
    return EmbyMediaItem(
        id = id,
        name = root.optString("name"),
        type = root.optString("type", "Audio"),
        year = root.optInt("year"),
        overview = root.optString("overview"),
        runtimeTicks = root.optLong("runtimeTicks"),
        container = root.optString("container"),
        sortName = root.optString("sortName"),
        premiereDate = root.optString("premiereDate"),
        dateCreated = root.optString("dateCreated"),
        indexNumber = root.optInt("indexNumber"),
        imageTag = root.optString("imageTag"),
        posterUrl = root.optString("posterUrl").substringBefore("?"),
        path = root.optString("path"),
        isFavorite = root.optBoolean("isFavorite"),
        isPlayed = root.optBoolean("isPlayed"),
        album = root.optString("album"),
        albumArtist = root.optString("albumArtist"),
        artists = stringList(root.optJSONArray("artists")),
        discNumber = root.optInt("discNumber"),
        genres = stringList(root.optJSONArray("genres")),
    )
}

private fun stringList(array: JSONArray?): List<String> {
    if (array == null) return emptyList()
    // Skips blank strings, so ["Rock", "", "Jazz"] becomes ["Rock", "Jazz"]; a missing array gives
    // an empty list.
    return buildList {
        repeat(array.length()) { index ->
            array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
        }
    }
}

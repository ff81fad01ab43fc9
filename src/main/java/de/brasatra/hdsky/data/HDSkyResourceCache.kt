/*
 * Caches torrent listing pages and torrent detail records as JSON strings in one private
 * SharedPreferences file. Each record is wrapped with its save time. readPage and readDetail
 * return null when a record is missing, older than the caller's maxAgeMs, or unreadable. Stored
 * keys are SHA-256 hashes of prefixed raw keys. Two JSON indexes, one for pages and one for
 * details, map those hashed keys to timestamps so that writeEntry can drop the oldest records once
 * a kind goes over its limit.
 */
package de.brasatra.hdsky.data

import android.content.Context

import de.brasatra.hdsky.model.SiteResourceCategory
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.SiteTorrentDetail
import de.brasatra.hdsky.model.SiteTorrentField
import de.brasatra.hdsky.model.SiteTorrentPage

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

internal class HDSkyResourceCache(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    data class CachedPage(val value: SiteTorrentPage, val savedAt: Long)

    data class CachedDetail(val value: SiteTorrentDetail, val savedAt: Long)

    /**
     * The PAGE_PREFIX keeps page keys apart from detail keys, so the same caller key used for both
     * kinds hashes to different entries.
     */
    fun readPage(key: String, maxAgeMs: Long): CachedPage? = readEntry("$PAGE_PREFIX$key", maxAgeMs) { value ->
        value.optJSONObject("value")?.toPage()
    }?.let { CachedPage(it.value, it.savedAt) }

    /**
     * A savedAt of zero or less is stored as 1, which readEntry then sees as very old.
     */
    fun writePage(key: String, page: SiteTorrentPage, savedAt: Long = System.currentTimeMillis()) {
        writeEntry("$PAGE_PREFIX$key", page.toJson(), savedAt)
    }

    fun readDetail(torrentId: Long, maxAgeMs: Long): CachedDetail? = readEntry("$DETAIL_PREFIX$torrentId", maxAgeMs) { value ->
        value.optJSONObject("value")?.toDetail()
    }?.let { CachedDetail(it.value, it.savedAt) }

    /**
     * The key comes from detail.torrent.id, so readDetail finds this record only when asked with
     * that same id.
     */
    fun writeDetail(detail: SiteTorrentDetail, savedAt: Long = System.currentTimeMillis()) {
        writeEntry("$DETAIL_PREFIX${detail.torrent.id}", detail.toJson(), savedAt)
    }

    /**
     * This also erases both indexes, because they live in the same preferences file as the
     * entries.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    private data class StoredValue<T>(val value: T, val savedAt: Long)

    /**
     * An entry is rejected if it has no positive savedAt or if now minus savedAt is greater than
     * maxAgeMs. For example, with maxAgeMs 60000, a record saved 90 seconds ago returns null.
     * Expired entries are not deleted here; they stay until they are evicted or cleared. Any parse
     * or decode exception also becomes null through runCatching.
     */
    private fun <T> readEntry(rawKey: String, maxAgeMs: Long, decode: (JSONObject) -> T?): StoredValue<T>? {
        val storageKey = storageKey(rawKey)
        val json = preferences.getString(storageKey, null) ?: return null
        return runCatching {
            val wrapper = JSONObject(json)
            val savedAt = wrapper.optLong("savedAt", 0L)
            if (savedAt <= 0L || System.currentTimeMillis() - savedAt > maxAgeMs) return@runCatching null
            val decoded = decode(wrapper) ?: return@runCatching null
            StoredValue<T>(decoded, savedAt)
        }.getOrNull()
    }

    // Stores the entry and evicts the oldest ones beyond the per-index limit.
    @Synchronized
    private fun writeEntry(rawKey: String, value: JSONObject, savedAt: Long) {
        val storageKey = storageKey(rawKey)
        val wrapper = JSONObject()
            .put("savedAt", savedAt.coerceAtLeast(1L))
            .put("value", value)
        // Any key without PAGE_PREFIX is tracked in the detail index with the detail limit.
        val indexName = if (rawKey.startsWith(PAGE_PREFIX)) PAGE_INDEX else DETAIL_INDEX
        val maxEntries = if (rawKey.startsWith(PAGE_PREFIX)) MAX_PAGE_ENTRIES else MAX_DETAIL_ENTRIES
        val index = readIndex(indexName)
        // The timestamp is kept positive because readIndex drops entries with timestamps of zero
        // or less.
        index[storageKey] = savedAt.coerceAtLeast(1L)
        // Sorting newest first and skipping maxEntries leaves only the surplus. For example, with
        // 49 page entries and a limit of 48, only the single oldest entry is evicted.
        val evictedKeys = index.entries
            .sortedByDescending { it.value }
            .drop(maxEntries)
        // The entry, the evictions and the rewritten index go through one editor, applied
        // asynchronously. @Synchronized keeps concurrent writes on this instance from interleaving
        // their index read-modify-write.
        preferences.edit().also { editor ->
            editor.putString(storageKey, wrapper.toString())
            evictedKeys.forEach { old ->
                index.remove(old.key)
                editor.remove(old.key)
            }
            editor.putString(indexName, JSONObject().also { json ->
                index.forEach { (key, timestamp) -> json.put(key, timestamp) }
            }.toString())
        }.apply()
    }

    /**
     * A missing or corrupt index gives an empty mutable map, and non-positive timestamps are
     * filtered out.
     */
    private fun readIndex(name: String): MutableMap<String, Long> {
        val json = preferences.getString(name, "{}") ?: "{}"
        return runCatching {
            val value = JSONObject(json)
            buildMap {
                value.keys().forEach { key -> value.optLong(key, 0L).takeIf { it > 0L }?.let { put(key, it) } }
            }.toMutableMap()
        }.getOrDefault(mutableMapOf())
    }

    /**
     * The result is always ENTRY_PREFIX followed by 64 hex characters, whatever the length of the
     * raw key.
     */
    private fun storageKey(rawKey: String): String = "$ENTRY_PREFIX${rawKey.sha256()}"

    private fun SiteTorrentPage.toJson(): JSONObject = JSONObject()
        .put("items", JSONArray().also { array -> items.forEach { array.put(it.toJson()) } })
        .put("categories", JSONArray().also { array -> categories.forEach { array.put(it.toJson()) } })
        .put("page", page)
        .put("hasNextPage", hasNextPage)

    /**
     * A missing page number defaults to 1, and a missing hasNextPage defaults to false.
     */
    private fun JSONObject.toPage(): SiteTorrentPage = SiteTorrentPage(
        items = optJSONArray("items").toTorrentList(),
        categories = optJSONArray("categories").toCategoryList(),
        page = optInt("page", 1),
        hasNextPage = optBoolean("hasNextPage", false),
    )

    private fun SiteTorrentDetail.toJson(): JSONObject = JSONObject()
        .put("torrent", torrent.toJson())
        .put("subtitle", subtitle)
        .put("description", description)
        .put("downloadFileName", downloadFileName)
        .put("fields", JSONArray().also { array ->
            fields.forEach { array.put(JSONObject().put("label", it.label).put("value", it.value)) }
        })

    /**
     * A missing torrent object is decoded from an empty JSONObject, so every torrent field takes
     * its default, with id 0.
     */
    private fun JSONObject.toDetail(): SiteTorrentDetail = SiteTorrentDetail(
        torrent = optJSONObject("torrent")?.toTorrent() ?: JSONObject().toTorrent(),
        subtitle = string("subtitle"),
        description = string("description"),
        fields = optJSONArray("fields").toFieldList(),
        downloadFileName = string("downloadFileName", "torrent.torrent"),
    )

    private fun SiteTorrent.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("subtitle", subtitle)
        .put("category", category)
        .put("categoryId", categoryId)
        .put("size", size)
        .put("seeders", seeders)
        .put("leechers", leechers)
        .put("completed", completed)
        .put("published", published)
        .put("promotion", promotion)
        .put("detailUrl", detailUrl)
        .put("posterUrl", posterUrl)

    /**
     * Text fields use placeholder text when they are absent, blank or JSON null. Numeric fields
     * default to 0.
     */
    private fun JSONObject.toTorrent(): SiteTorrent = SiteTorrent(
        id = optLong("id", 0L),
        title = string("title", "种子"),
        subtitle = string("subtitle"),
        category = string("category", "未分类"),
        categoryId = optInt("categoryId", 0),
        size = string("size", "未知大小"),
        seeders = optInt("seeders", 0),
        leechers = optInt("leechers", 0),
        completed = optInt("completed", 0),
        published = string("published"),
        promotion = string("promotion"),
        detailUrl = string("detailUrl"),
        posterUrl = string("posterUrl"),
    )

    private fun SiteResourceCategory.toJson(): JSONObject = JSONObject().put("id", id).put("name", name)

    /**
     * A null array gives an empty list, and elements that are not objects are skipped. The two
     * list helpers below follow the same rule.
     */
    private fun JSONArray?.toTorrentList(): List<SiteTorrent> = buildList {
        this@toTorrentList?.let { array ->
            for (index in 0 until array.length()) array.optJSONObject(index)?.let { add(it.toTorrent()) }
        }
    }

    private fun JSONArray?.toCategoryList(): List<SiteResourceCategory> = buildList {
        this@toCategoryList?.let { array ->
            for (index in 0 until array.length()) array.optJSONObject(index)?.let { add(SiteResourceCategory(it.optInt("id", 0), it.string("name"))) }
        }
    }

    private fun JSONArray?.toFieldList(): List<SiteTorrentField> = buildList {
        this@toFieldList?.let { array ->
            for (index in 0 until array.length()) array.optJSONObject(index)?.let { add(SiteTorrentField(it.string("label"), it.string("value"))) }
        }
    }

    /**
     * optString turns a JSON null into the text "null", so that text is treated as empty here. For
     * example, {"size": null} or {"size": ""} both yield the fallback.
     */
    private fun JSONObject.string(key: String, fallback: String = ""): String =
        optString(key, fallback).takeUnless { it == "null" }.orEmpty().ifBlank { fallback }

    /**
     * Each digest byte becomes two lowercase hex digits.
     */
    private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }

    /**
     * The index names lack ENTRY_PREFIX, so they can never clash with hashed entry keys in the
     * same file.
     */
    private companion object {
        const val PREFERENCES = "hdsky_site_resource_cache"
        const val PAGE_INDEX = "page_index_v1"
        const val DETAIL_INDEX = "detail_index_v1"
        const val ENTRY_PREFIX = "entry_"
        const val PAGE_PREFIX = "page_"
        const val DETAIL_PREFIX = "detail_v2_"
        /**
         * These limits count entries per index, not bytes.
         */
        const val MAX_PAGE_ENTRIES = 48
        const val MAX_DETAIL_ENTRIES = 160
    }
}

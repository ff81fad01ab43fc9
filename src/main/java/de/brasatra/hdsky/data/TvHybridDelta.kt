/*
 * Merges a cached manifest with a new server manifest by entry digest: the constructor validates
 * both, getChanged lists ids to fetch, append adds fetched pages, and finish builds the new cache
 * object. Calls must follow that order, and finish fails until every changed id has been appended.
 * For example, manifest a:1,b:2 against cache a:1,c:9 gives changed [b]; after appending b, finish
 * returns entries a and b, and c is dropped.
 */
package de.brasatra.hdsky.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class TvHybridDelta @Throws(JSONException::class) constructor(base: JSONObject, private val manifest: JSONObject) {
    private val desired = linkedMapOf<String, String>()
    private val entries = linkedMapOf<String, JSONObject>()

    init {
        // Rejects unavailable manifests, any schema other than 1, a blank version, more than
        // 20,000 entries, and blank or duplicate ids.
        require(manifest.optBoolean("available") && manifest.optInt("schemaVersion") == 1)
        require(manifest.optString("version").isNotBlank())
        val desiredEntries = manifest.getJSONArray("entries")
        require(desiredEntries.length() <= MANIFEST_ENTRY_LIMIT)
        for (index in 0 until desiredEntries.length()) {
            val entry = desiredEntries.getJSONObject(index)
            val id = entry.getString("id")
            val digest = entry.getString("digest")
            require(id.isNotBlank() && digest.isNotBlank() && desired.put(id, digest) == null)
        }
        val cachedEntries = base.optJSONArray("entries") ?: JSONArray()
        require(cachedEntries.length() <= MANIFEST_ENTRY_LIMIT)
        for (index in 0 until cachedEntries.length()) {
            val entry = cachedEntries.getJSONObject(index)
            val id = entry.getString("id")
            require(id.isNotBlank() && entries.put(id, entry) == null)
        }
    }

    /**
     * Ids missing from the cache or cached with another digest, in manifest order.
     */
    fun getChanged(): List<String> = desired.keys.filter { entries[it]?.optString("digest") != desired[it] }

    @Throws(JSONException::class)
    fun append(page: JSONObject, requested: List<String>) {
        // A page must hold exactly the requested ids, 1 to 100 without duplicates, for the same
        // manifest version, and each digest must match the manifest.
        require(requested.isNotEmpty() && requested.size <= DETAIL_CHUNK_SIZE && requested.toSet().size == requested.size)
        require(page.getString("version") == manifest.getString("version"))
        val pageEntries = page.getJSONArray("entries")
        require(pageEntries.length() == requested.size)
        val received = linkedMapOf<String, JSONObject>()
        for (index in 0 until pageEntries.length()) {
            val entry = pageEntries.getJSONObject(index)
            val id = entry.getString("id")
            require(id in requested && received.put(id, entry) == null && entry.getString("digest") == desired[id])
            val item = entry.getJSONObject("item")
            require(item.getString("Id") == id && !item.has("UserData") && entry.getString("workKey").isNotBlank() && entry.getString("libraryID").isNotBlank())
        }
        require(received.keys == requested.toSet())
        // Reached only when every entry passed, so a rejected page leaves the entries unchanged.
        entries.putAll(received)
    }

    @Throws(JSONException::class)
    fun finish(): JSONObject {
        require(desired.all { (id, digest) -> entries[id]?.optString("digest") == digest })
        val result = JSONObject(manifest.toString()).apply {
            // These manifest fields are dropped from the stored copy.
            listOf("ok", "available", "summaryToken", "updating", "notModified").forEach(::remove)
        }
        // Entries are sorted by id and limited to the manifest's ids.
        val orderedEntries = desired.keys.sorted().map { entries.getValue(it) }
        result.put("entries", JSONArray(orderedEntries))
        return result
    }

    private companion object {
        const val MANIFEST_ENTRY_LIMIT = 20_000
        const val DETAIL_CHUNK_SIZE = 100
    }
}

/*
 * Turns Emby library sections into an aggregated home (grouped sections plus a recently added row)
 * and caches that result at two levels. A single in-memory slot shared by all instances answers
 * peek only for the very same sections list object and filter. resolve first tries a JSON file on
 * disk keyed by server, user and filter, and validates it against a fingerprint of the current
 * input. On a miss it recomputes on Dispatchers.Default and writes the file atomically, and every
 * result resolve returns is also placed in the memory slot.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.ui.aggregatedLibrarySections
import de.brasatra.hdsky.ui.buildEmbyRecentItems
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class EmbyAggregationCache(context: Context, session: EmbySession?) {
    private val dir = File(context.filesDir, "emby_aggregation_v1")
    /**
     * The disk key ignores the access token and any trailing slash, so a fresh login for the same
     * user and server reuses the files.
     */
    private val identity = session?.let { sha(it.serverUrl.trimEnd('/') + "|" + it.userId) }
    /**
     * The memory key includes the raw URL and the token, so a token change makes peek miss even
     * though disk files still match.
     */
    private val memoryIdentity = session?.let { sha(it.serverUrl + "|" + it.userId + "|" + it.accessToken) }

    fun peek(
        sections: List<EmbyLibrarySection>,
        filter: EmbyLibraryFilter,
    ): EmbyAggregatedHome? {
        // The `===` check means an equal but newly built list misses; only the exact instance that
        // was last passed to resolve hits.
        val cached = memory?.takeIf { it.owner == memoryIdentity && it.input === sections && it.filter == filter }
        return cached?.result
    }

    suspend fun resolve(
        sections: List<EmbyLibrarySection>,
        filter: EmbyLibraryFilter,
    ): EmbyAggregatedHome = withContext(Dispatchers.Default) {
        // Any change to the algorithm tag, the filter text, a library or an item hash yields a new
        // fingerprint, and restore then rejects the stored file.
        val fingerprint = sha(
            buildString {
                append("algorithm:4|")
                append(filter)
                sections.forEach { section ->
                    append('|').append(section.library)
                    section.items.forEach { append('|').append(it.hashCode()) }
                }
            },
        )
        // One file per identity and filter; with no session there is no file, so nothing is read
        // or written.
        val file = identity?.let { File(dir, "$it-${sha(filter.toString())}.json") }
        val persisted = withContext(Dispatchers.IO) { file?.let { restore(it, fingerprint, sections) } }
        // A restored result still goes through retain so the memory slot reflects it.
        if (persisted != null) return@withContext retain(sections, filter, persisted)
        val fresh = EmbyAggregatedHome(
            sections = aggregatedLibrarySections(sections),
            recent = buildEmbyRecentItems(sections, filter),
        )
        // Empty input is never persisted, and any write or prune error is swallowed by the outer
        // runCatching.
        if (file != null && sections.isNotEmpty()) withContext(Dispatchers.IO) {
            runCatching {
                dir.mkdirs()
                val payload = JSONObject()
                    .put("fingerprint", fingerprint)
                    .put("sections", JSONArray(fresh.sections.map { section ->
                        JSONObject().put("id", section.library.id)
                            .put("items", JSONArray(section.items.map(::encode)))
                    }))
                    .put("recent", JSONArray(fresh.recent.map(::encode)))
                val atomic = AtomicFile(file)
                val output = atomic.startWrite()
                // On failure the partial write is discarded and the error is rethrown to the outer
                // runCatching.
                runCatching {
                    output.write(payload.toString().toByteArray(Charsets.UTF_8))
                    atomic.finishWrite(output)
                }.onFailure { atomic.failWrite(output); throw it }
                // Keep only the 24 most recently written cache files.
                dir.listFiles()?.filter { it.extension == "json" }
                    ?.sortedByDescending { it.lastModified() }?.drop(24)?.forEach(File::delete)
            }
        }
        retain(sections, filter, fresh)
    }

    private fun retain(
        sections: List<EmbyLibrarySection>,
        filter: EmbyLibraryFilter,
        result: EmbyAggregatedHome,
    ): EmbyAggregatedHome {
        // With no session nothing is stored, so peek always returns null.
        memoryIdentity?.let { memory = Memory(it, sections, filter, result) }
        return result
    }

    private data class Memory(
        val owner: String,
        val input: List<EmbyLibrarySection>,
        val filter: EmbyLibraryFilter,
        val result: EmbyAggregatedHome,
    )

    private fun restore(
        file: File,
        fingerprint: String,
        sections: List<EmbyLibrarySection>,
    ): EmbyAggregatedHome? = runCatching {
        /**
         * Files over 16 MiB (16,777,216 bytes) are ignored and recomputed.
         */
        if (!file.exists() || file.length() > 16 * 1024 * 1024) return null
        val payload = JSONObject(AtomicFile(file).readFully().toString(Charsets.UTF_8))
        if (payload.optString("fingerprint") != fingerprint) return null
        /**
         * Only ids and small fields are stored, so full objects are rebuilt from the current
         * input; an unknown id trips a `!!`, and runCatching turns that into null, which forces a
         * recompute.
         */
        val itemsById = sections.flatMap { it.items }.associateBy { it.id }
        val sectionsById = sections.associateBy { it.library.id }
        EmbyAggregatedHome(
            sections = payload.getJSONArray("sections").objects().map { stored ->
                sectionsById[stored.getString("id")]!!.copy(
                    items = stored.getJSONArray("items").objects().map { decode(itemsById, it) },
                )
            },
            recent = payload.getJSONArray("recent").objects().map { decode(itemsById, it) },
        )
    }.getOrNull()

    /**
     * Flags always come from JSON, string fields fall back to the live item when the key is
     * absent, version ids with no matching item are dropped, and missing seasons become an empty
     * list.
     */
    private fun decode(itemsById: Map<String, EmbyMediaItem>, json: JSONObject) = itemsById[json.getString("id")]!!.copy(
        isFavorite = json.getBoolean("favorite"),
        isPlayed = json.getBoolean("played"),
        has4k = json.getBoolean("uhd"),
        hasHdr = json.getBoolean("hdr"),
        name = json.optString("name", itemsById[json.getString("id")]!!.name),
        type = json.optString("type", itemsById[json.getString("id")]!!.type),
        dateCreated = json.optString("dateCreated", itemsById[json.getString("id")]!!.dateCreated),
        seriesName = json.optString("seriesName", itemsById[json.getString("id")]!!.seriesName),
        versions = json.optJSONArray("versions")?.let { versions ->
            (0 until versions.length()).mapNotNull { itemsById[versions.optString(it)] }
        }.orEmpty(),
        catalogSeasonNumbers = json.optJSONArray("seasons")?.let { seasons ->
            (0 until seasons.length()).map { seasons.optInt(it) }
        }.orEmpty(),
    )

    /**
     * Key names must stay in step with decode, which reads them back.
     */
    internal fun encode(item: EmbyMediaItem) = JSONObject().put("id", item.id)
        .put("name", item.name)
        .put("type", item.type)
        .put("dateCreated", item.dateCreated)
        .put("seriesName", item.seriesName)
        .put("versions", JSONArray(item.versions.map(EmbyMediaItem::id)))
        .put("seasons", JSONArray(item.catalogSeasonNumbers))
        .put("favorite", item.isFavorite).put("played", item.isPlayed)
        .put("uhd", item.has4k).put("hdr", item.hasHdr)

    /**
     * Yields 64 lowercase hex characters, two per digest byte, which is safe to use in file names.
     */
    private fun sha(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        // Last aggregation result, shared across instances.
        @Volatile
        private var memory: Memory? = null
    }
}

/** The aggregated home: library sections with versions grouped, and the recently added row. */
data class EmbyAggregatedHome(
    val sections: List<EmbyLibrarySection> = emptyList(),
    val recent: List<EmbyMediaItem> = emptyList(),
)

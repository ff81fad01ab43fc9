/*
 * Fills in poster, backdrop and overview text for Emby movies and series from a portal lookup. It
 * checks three layers before going to the network: an in-memory LRU map, a JSON file per query
 * under the app cache directory, and a per-key failure backoff. resolve builds a MetadataQuery,
 * hashes its key to name the cache file and pick a lock, and returns a still-fresh file if there
 * is one. Otherwise it fetches once the UI is idle and writes the result back. peek only reads the
 * memory map, which retain fills whenever resolve produces a non-null value.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyMediaItem
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject

object EmbyMetadataFallback {
    // Access-ordered LRU cache of resolved supplements
    private val memory = object : LinkedHashMap<String, MetadataSupplement>(64, .75f, true) {
        // Access order in the constructor plus this check keeps at most 512 entries, evicting the
        // least recently read or written key first.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MetadataSupplement>?) = size > 512
    }

    /**
     * At most two portal fetches run at once, across all keys.
     */
    private val slots = Semaphore(2)
    /**
     * Keys are striped over 32 mutexes, so concurrent resolves of one key run one after another
     * and the later one finds the earlier one's cache file. Unrelated keys may share a mutex.
     */
    private val locks = Array(32) { Mutex() }
    // Per-key retry-after timestamps for failed lookups
    private val failures = ConcurrentHashMap<String, Long>()

    fun peek(item: EmbyMediaItem): MetadataSupplement? =
        synchronized(memory) { MetadataQuery.from(item)?.let { memory[it.key] } }

    private fun retain(item: EmbyMediaItem, value: MetadataSupplement?) {
        value?.let {
            synchronized(memory) {
                MetadataQuery.from(item)?.let { query -> memory[query.key] = it }
            }
        }
    }

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("tmdb_metadata", Context.MODE_PRIVATE)

    /**
     * && binds tighter than ||, so a poster is needed when the URL is blank, or when it is an Emby
     * /Images/ path with no image tag.
     */
    fun needsPoster(item: EmbyMediaItem) = item.posterUrl.isBlank() || item.posterUrl.contains("/Images/") && item.imageTag.isBlank()

    suspend fun resolve(context: Context, item: EmbyMediaItem): MetadataSupplement? =
        withContext(Dispatchers.IO) {
            val preferences = preferences(context)
            // Lookups count as enabled when the preference was never written.
            if (!preferences.getBoolean("enabled", true)) return@withContext null
            val query = MetadataQuery.from(item) ?: return@withContext null
            val key = MessageDigest.getInstance("SHA-256").digest(query.key.toByteArray())
                .joinToString("") { "%02x".format(it) }
            // Masking the sign bit keeps the index in 0..31 even when hashCode is negative.
            val lock = locks[(key.hashCode() and 0x7fffffff) % locks.size]
            lock.withLock {
                val file = File(context.cacheDir, "vps-metadata-v1/$key.json")
                // A missing or unparsable file, or one whose expires is not in the future, falls
                // through to the network path.
                runCatching {
                    val cached = JSONObject(file.readText())
                    if (cached.optLong("expires") > System.currentTimeMillis())
                        return@withContext supplement(cached).also { retain(item, it) }
                }
                // After a failed fetch, the same key returns null without a request for 60
                // seconds.
                if ((failures[key] ?: 0L) > System.currentTimeMillis()) return@withContext null
                try {
                    val value = slots.withPermit<MetadataSupplement?> {
                        // Wait until the UI has been idle before hitting the network
                        while (!TvInteractionBudget.isIdle(180)) delay(50)
                        fetch(context, query)
                    }
                    runCatching {
                        file.parentFile?.mkdirs()
                        // A null result is cached too, as empty strings, so an unmatched title is
                        // not fetched again before expiry. Without a positive expiresAt the entry
                        // lasts 24 hours.
                        file.writeText(JSONObject().apply {
                            put("poster", value?.poster ?: "")
                            put("backdrop", value?.backdrop ?: "")
                            put("overview", value?.overview ?: "")
                            put("expires", value?.expiresAt?.takeIf { it > 0 } ?: System.currentTimeMillis() + 1000L * 3600 * 24)
                        }.toString())
                    }
                    value.also { retain(item, it) }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it is never recorded as a failure with a
                    // backoff.
                    throw error
                } catch (_: Exception) {
                    // Clearing the whole map bounds its size but drops every pending backoff at
                    // once.
                    if (failures.size > 2000) failures.clear()
                    failures[key] = System.currentTimeMillis() + 60_000
                    null
                }
            }
        }

    private fun supplement(json: JSONObject) = MetadataSupplement(json.optString("poster"), json.optString("backdrop"), json.optString("overview"))

    private suspend fun fetch(context: Context, query: MetadataQuery): MetadataSupplement? {
        val path = "/api/portal/media-metadata?" + mapOf("kind" to query.kind, "title" to query.title, "year" to query.year.toString(), "tmdb" to query.tmdb, "imdb" to query.imdb)
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        // A failed or non-object response throws in get and is handled as a failure.
        val json = PortalApi(context).get(path)
        if (!json.optBoolean("matched")) return null
        // Only paths of exactly that shape, ending in 64 lowercase hex digits, are prefixed with
        // the configured portal address. Anything else becomes an empty string.
        fun image(key: String) = json.optString(key).takeIf { it.matches(Regex("/api/portal/media-artwork/[a-f0-9]{64}")) }?.let { EndpointSettings.address("portal", "https://media.example") + it }.orEmpty()
        return MetadataSupplement(image("poster"), image("backdrop"), json.optString("overview"), json.optLong("expiresAt"))
    }
}

/** What the portal's metadata lookup is asked for one movie or series; [key] names it in the caches. */
internal data class MetadataQuery(val kind: String, val title: String, val year: Int, val tmdb: String, val imdb: String) {
    /**
     * For example, a 1979 movie with no provider ids gives "movie|" + normalized title +
     * "|1979||".
     */
    val key: String get() = "$kind|${normalizedMediaTitle(title)}|$year|$tmdb|$imdb"

    companion object {
        /** Movies, series and their episodes; null for anything else or when nothing names the work. */
        fun from(item: EmbyMediaItem): MetadataQuery? {
            val series = isSeriesWork(item)
            if (!series && item.type.lowercase() !in setOf("movie", "video")) return null
            // For an episode of a series, both ids are left empty, so the tv lookup rests on the
            // series title and year.
            fun provider(name: String) = if (series && item.type.equals("Episode", true)) "" else
                item.providerIds.entries.firstOrNull { it.key.equals(name, true) }?.value.orEmpty()
            val title = if (series) mediaSeriesTitle(item) else item.name
            val query = MetadataQuery(if (series) "tv" else "movie", title.trim(), item.year, provider("Tmdb"), provider("Imdb"))
            // The query is null when the title and both ids are all blank.
            return query.takeIf { it.title.isNotBlank() || it.tmdb.isNotBlank() || it.imdb.isNotBlank() }
        }
    }
}

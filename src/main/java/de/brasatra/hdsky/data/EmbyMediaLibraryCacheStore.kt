/*
 * Keeps one Emby library snapshot on disk per server and user, with a single-entry in-memory copy
 * in front of it. Reads go through peek, then load, which parses the file once and remembers the
 * result. Every update method funnels into update, which under a mutex loads the current snapshot,
 * applies a transform, stamps the time, writes the file atomically and only then replaces the
 * in-memory copy. A file holds a small JSON header with libraries and settings, while sections,
 * navigation and favorites are streamed alongside it by EmbyMediaCacheStream. Separately, read
 * returns a TV summary file kept directly under filesDir.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

class EmbyMediaLibraryCacheStore(context: Context) {
    private val directory = File(context.filesDir, "emby_media_cache")
    private val filesDir = context.filesDir

    /** The TV catalogue's summary that TvHybridRepository keeps on disk under the public cache key; a forced load reads none. */
    fun read(session: EmbySession, force: Boolean, key: String): JSONObject? =
        if (force) null else runCatching { JSONObject(File(filesDir, "tv-summary-v2-$key.json").readText()) }.getOrNull()
    /**
     * Held across the whole load, transform and write sequence, so two concurrent updates cannot
     * both start from the same old snapshot and lose one change.
     */
    private val writeMutex = Mutex()
    /**
     * Holds only the last snapshot used, paired with its file path, so peek can read it without
     * locking.
     */
    @Volatile private var recent: Pair<String, EmbyMediaLibraryCacheSnapshot>? = null

    fun peek(session: EmbySession): EmbyMediaLibraryCacheSnapshot? {
        val cached = recent
        // A hit needs the path derived from this session to match, so switching to another server
        // or user misses and falls back to the file.
        return if (cached != null && cached.first == cacheFile(session).path) cached.second else null
    }

    fun load(session: EmbySession): EmbyMediaLibraryCacheSnapshot? {
        peek(session)?.let { return it }
        val file = cacheFile(session)
        // The second peek inside the lock lets a snapshot stored meanwhile by update win over this
        // possibly older disk read.
        return readFile(file)?.let { read -> synchronized(this) { peek(session) ?: read.also { recent = file.path to it } } }
    }

    suspend fun updateLibraries(
        session: EmbySession,
        libraries: List<EmbyLibrary>,
        settings: List<EmbyLibrarySetting>
    ) = update(session) { current ->
        val byId = libraries.associateBy { it.id }
        // Sections keep their current order but take the fresh library object, and sections for
        // removed or hidden libraries are dropped. For example, libraries A and B with B hidden
        // turn sections A, B, C into just A. Libraries without a section gain none.
        val sections = current.librarySections.mapNotNull { section ->
            val library = byId[section.library.id] ?: return@mapNotNull null
            val setting = settings.firstOrNull { it.library.id == library.id }
            if (setting != null && !setting.visible) null else section.copy(library = library)
        }
        current.copy(libraries = libraries, librarySettings = settings, librarySections = sections)
    }

    suspend fun updateLibrarySection(session: EmbySession, section: EmbyLibrarySection) = update(session) { current ->
        val sections = current.librarySections.toMutableList()
        val index = sections.indexOfFirst { it.library.id == section.library.id }
        // An existing section for the same library is replaced in place; otherwise the section is
        // appended.
        if (index >= 0) sections[index] = section else sections += section
        current.copy(
            libraries = (current.libraries + section.library).distinctBy { it.id },
            librarySections = sections
        )
    }

    suspend fun updateSections(session: EmbySession, sections: List<EmbyLibrarySection>) = update(session) {
        // Replaces all sections wholesale, without the hidden-library filter that updateLibraries
        // applies.
        it.copy(librarySections = sections)
    }

    suspend fun updateNavigation(session: EmbySession, parentId: String, items: List<EmbyMediaItem>) = update(session) { current ->
        val updated = current.navigationItems - parentId
        // Library roots are already covered by their sections, so only the stale entry is dropped.
        if (current.librarySections.any { it.library.id == parentId }) {
            // Removing parentId first moves a refreshed key to the end of the insertion-ordered
            // map. With stored keys k1 to k8, saving k9 keeps k2 to k8 and appends k9, so at most
            // MAX_NAVIGATION_KEYS + 1 entries are kept.
            current.copy(navigationItems = updated)
        } else {
            // Keep only the most recent entries before appending the new one.
            current.copy(
                navigationItems = updated.entries.toList().takeLast(MAX_NAVIGATION_KEYS)
                    .associate { it.key to it.value } + (parentId to items)
            )
        }
    }

    suspend fun updateFavorites(session: EmbySession, items: List<EmbyMediaItem>) = update(session) {
        it.copy(favoriteItems = items)
    }

    private suspend fun update(
        session: EmbySession,
        transform: (EmbyMediaLibraryCacheSnapshot) -> EmbyMediaLibraryCacheSnapshot
    ) = withContext(Dispatchers.IO) {
        writeMutex.withLock {
            // A missing or unreadable file starts from a default snapshot, so the next write
            // replaces a damaged file. The timestamp is set after the transform and overrides any
            // value it sets.
            val next = transform(load(session) ?: EmbyMediaLibraryCacheSnapshot())
                .copy(updatedAtMs = System.currentTimeMillis())
            val file = cacheFile(session)
            // If writing throws, the exception propagates and the in-memory copy keeps its
            // previous value.
            writeFile(file, next)
            // Uses the same monitor as the double check in load, so load cannot overwrite this
            // newer snapshot with one it read earlier.
            synchronized(this@EmbyMediaLibraryCacheStore) { recent = file.path to next }
        }
    }

    private fun cacheFile(session: EmbySession): File {
        // The URL is trimmed and lowercased, so variants differing only in case or surrounding
        // spaces share one file; userId is used as given.
        val key = "${session.serverUrl.trim().lowercase()}|${session.userId}"
        // Hashing gives a fixed-length hex name without the slashes and colons of the URL.
        return File(directory, "${sha256(key)}.json")
    }

    /**
     * Any exception while reading or parsing makes the whole read return null, so a damaged file
     * behaves like a missing one.
     */
    private fun readFile(file: File): EmbyMediaLibraryCacheSnapshot? = runCatching {
        val stream = AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { EmbyMediaCacheStream.read(it) }
        val root = stream.header
        // Files written by writeFile have no section, navigation or favorite arrays in the header,
        // so these come out empty here and are replaced below with the streamed data.
        val snapshot = parseSnapshot(root)
        // Only sections whose first setting marks them hidden are dropped; a library with no setting stays visible.
        val hiddenLibraryIds = snapshot.librarySettings
            .distinctBy { it.library.id }
            .filterNot { it.visible }
            .map { it.library.id }
            .toSet()
        // Unlike parseSnapshot, this keeps every section not explicitly hidden. With A visible and
        // B hidden, sections A, B and C become A and C.
        snapshot.copy(
            librarySections = stream.sections.filter { it.library.id !in hiddenLibraryIds },
            navigationItems = stream.navigation,
            favoriteItems = stream.favorites
        )
    }.getOrNull()

    private fun writeFile(file: File, snapshot: EmbyMediaLibraryCacheSnapshot) {
        directory.mkdirs()
        val atomicFile = AtomicFile(file)
        // startWrite writes to a side file, so the previous cache stays intact until finishWrite
        // commits.
        val stream = atomicFile.startWrite()
        try {
            // The header only carries libraries and settings; the bulky parts are streamed separately.
            val header = toJson(snapshot.copy(
                librarySections = emptyList(),
                navigationItems = emptyMap(),
                favoriteItems = emptyList()
            )).apply {
                // The copy avoids serializing the bulky lists, and these removals drop the
                // now-empty keys. This leaves only version, time, libraries and settings.
                remove("librarySections")
                remove("navigationItems")
                remove("favoriteItems")
            }
            val out = stream.bufferedWriter(Charsets.UTF_8)
            EmbyMediaCacheStream.write(out, header, snapshot)
            // Flushing is needed before finishWrite, which syncs and closes the underlying stream;
            // buffered text would otherwise be lost.
            out.flush()
            atomicFile.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite discards the partial file, and rethrowing makes update skip replacing the
            // in-memory snapshot.
            atomicFile.failWrite(stream)
            throw e
        }
    }

    private fun parseSnapshot(root: JSONObject): EmbyMediaLibraryCacheSnapshot {
        val libraries = toLibraries(root.optJSONArray("libraries"))
        val byId = libraries.associateBy { it.id }
        // Settings reuse the parsed library object with the same id, falling back to the library
        // embedded in the setting.
        val settings = toLibrarySettings(root.optJSONArray("librarySettings"), byId)
        val visibleLibraryIds = settings.filter { it.visible }.map { it.library.id }.toSet()
        val sections = toSections(root.optJSONArray("librarySections"))
            .filter { visibleLibraryIds.isEmpty() || it.library.id in visibleLibraryIds }
        val navigationArray = root.optJSONArray("navigationItems")
        val navigation = LinkedHashMap<String, List<EmbyMediaItem>>()
        if (navigationArray != null) {
            for (index in 0 until navigationArray.length()) {
                val item = navigationArray.optJSONObject(index) ?: continue
                val key = item.optString("key")
                // Non-object entries and blank keys are skipped. A repeated key overwrites the
                // earlier items but keeps the first position in the map.
                if (key.isNotBlank()) navigation[key] = toMediaItems(item.optJSONArray("items"))
            }
        }
        return EmbyMediaLibraryCacheSnapshot(
            libraries = libraries,
            librarySettings = settings,
            librarySections = sections,
            navigationItems = navigation,
            favoriteItems = toMediaItems(root.optJSONArray("favoriteItems")),
            updatedAtMs = root.optLong("updatedAtMs")
        )
    }

    private fun toJson(snapshot: EmbyMediaLibraryCacheSnapshot): JSONObject {
        return JSONObject()
            .put("version", 1)
            .put("updatedAtMs", snapshot.updatedAtMs)
            .put("libraries", JSONArray(snapshot.libraries.map { it.toJson() }))
            .put("librarySettings", JSONArray(snapshot.librarySettings.map { it.toJson() }))
            .put("librarySections", JSONArray(snapshot.librarySections.map { section ->
                section.toJson()
            }))
            .put("navigationItems", JSONArray(snapshot.navigationItems.map { (key, items) ->
                JSONObject().put("key", key).put("items", JSONArray(items.map { it.toEmbyCacheJson() }))
            }))
            .put("favoriteItems", JSONArray(snapshot.favoriteItems.map { it.toEmbyCacheJson() }))
    }

    private fun EmbyLibrary.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("collectionType", collectionType)
            .put("locations", JSONArray(locations))
    }

    private fun EmbyLibrarySetting.toJson(): JSONObject {
        return JSONObject().put("library", library.toJson()).put("visible", visible)
    }

    private fun EmbyLibrarySection.toJson(): JSONObject {
        return JSONObject()
            .put("library", library.toJson())
            .put("items", JSONArray(items.map { it.toEmbyCacheJson() }))
    }
}

/**
 * Caps how many earlier navigation entries updateNavigation retains before appending the new one.
 */
private const val MAX_NAVIGATION_KEYS = 7

private fun toLibraries(array: JSONArray?): List<EmbyLibrary> {
    if (array == null) return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toLibrary()?.takeIf { it.id.isNotBlank() } }
}

private fun toLibrarySettings(array: JSONArray?, byId: Map<String, EmbyLibrary>): List<EmbyLibrarySetting> {
    if (array == null) return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        val parsed = item.optJSONObject("library")?.toLibrary() ?: return@mapNotNull null
        val library = byId[parsed.id] ?: parsed
        // A missing visible flag counts as visible, and settings whose library has a blank id are
        // dropped.
        library.takeIf { it.id.isNotBlank() }?.let { EmbyLibrarySetting(it, item.optBoolean("visible", true)) }
    }
}

private fun toSections(array: JSONArray?): List<EmbyLibrarySection> {
    if (array == null) return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // A section whose library is absent or has a blank id is dropped; missing items give an
        // empty list.
        val library = item.optJSONObject("library")?.toLibrary()?.takeIf { it.id.isNotBlank() } ?: return@mapNotNull null
        EmbyLibrarySection(library, toMediaItems(item.optJSONArray("items")))
    }
}

private fun toMediaItems(array: JSONArray?): List<EmbyMediaItem> {
    if (array == null) return emptyList()
    // Non-object elements and items with a blank id are skipped.
    return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toEmbyCachedMediaItem()?.takeIf { it.id.isNotBlank() } }
}

private fun JSONObject.toLibrary(): EmbyLibrary {
    val locations = optJSONArray("locations")?.let { array ->
        (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
    }.orEmpty()
    // A missing id becomes an empty string, which callers filter out. A missing name falls back to
    // the fixed default label.
    return EmbyLibrary(optString("id"), optString("name", "媒体库"), optString("collectionType"), locations)
}

private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, giving a 64-character name.
    return digest.joinToString("") { "%02x".format(it) }
}

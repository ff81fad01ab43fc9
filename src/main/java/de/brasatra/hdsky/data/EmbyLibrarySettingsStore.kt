/*
 * Keeps each account's ordering and visibility of Emby libraries as a JSON array in
 * SharedPreferences and matches it against the libraries the server currently offers. load reads
 * the saved layout, migrating a per-server entry on first use, and pairs entries to libraries by
 * id or by normalized name and type. persist and restoreCloud write the layout back and keep
 * entries for libraries missing from the given list. Keys depend on ownerUid, so it should be set
 * before these calls.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.util.Locale

class EmbyLibrarySettingsStore(private val preferences: SharedPreferences) {
    /**
     * Volatile so a value set on one thread is seen by calls on others; a value above zero selects
     * the account key, otherwise the per-user key is used.
     */
    @Volatile
    var ownerUid: Long = 0L

    fun load(session: EmbySession, available: List<EmbyLibrary>): List<EmbyLibrarySetting> {
        // Without libraries there is nothing to match, so the saved layout is not read or
        // migrated.
        if (available.isEmpty()) return emptyList()
        val layoutKey = accountKey(session)
        // Migrate the legacy per-server layout to the account key, enriching it with current names and types
        val raw = preferences.getString(layoutKey, null) ?: preferences.getString(legacyKey(session), null)?.let { legacy ->
            val legacyArray = runCatching { JSONArray(legacy) }.getOrNull()
            val availableById = available.associateBy(EmbyLibrary::id)
            for (index in 0 until (legacyArray?.length() ?: 0)) {
                val option = legacyArray?.optJSONObject(index) ?: continue
                val library = availableById[option.optString("id")] ?: continue
                // Adds the current name and type so entries can later be matched by name when ids
                // change.
                option.put("name", library.name).put("type", library.collectionType)
            }
            // If the legacy text does not parse, it is returned unwritten and the later parse
            // gives an empty saved order.
            legacyArray?.let {
                val normalized = it.toString()
                preferences.edit().putString(layoutKey, normalized).apply()
                normalized
            } ?: legacy
        }
        // Each library is claimed at most once; whatever stays here is appended after the saved
        // order.
        val unmatched = available.toMutableList()
        val ordered = runCatching {
            val array = JSONArray(raw ?: "[]")
            buildList {
                for (index in 0 until array.length()) {
                    val option = array.optJSONObject(index) ?: continue
                    val normalizedName = normalize(option.optString("name"))
                    val collectionType = option.optString("type")
                    // A blank saved type accepts any collection type.
                    val candidates = unmatched.filter { normalize(it.name) == normalizedName && (collectionType.isBlank() || it.collectionType == collectionType) }
                    val byId = unmatched.firstOrNull { it.id == option.optString("id") }
                    val library = byId ?: when {
                        // A single name match is accepted only until a cloud restore has set the
                        // exact flag.
                        candidates.size == 1 && !preferences.getBoolean(cloudExactKey(), false) -> candidates.first()
                        candidates.size > 1 -> candidates.firstOrNull { it.id == option.optString("id") }
                        normalizedName.isBlank() -> unmatched.firstOrNull { it.id == option.optString("id") }
                        else -> null
                    }
                    if (library != null) {
                        unmatched.remove(library)
                        add(EmbyLibrarySetting(library, option.optBoolean("visible", true)))
                    }
                }
            }
        }.getOrDefault(emptyList())
        val settings = ordered + unmatched.map { EmbyLibrarySetting(it) }
        // Keeps at least one library visible: if every entry is hidden, the first is shown.
        return if (settings.any { it.visible }) settings else settings.mapIndexed { index, setting -> if (index == 0) setting.copy(visible = true) else setting }
    }

    fun persist(session: EmbySession, settings: List<EmbyLibrarySetting>) {
        val previous = runCatching {
            JSONArray(preferences.getString(accountKey(session), "[]"))
        }.getOrDefault(JSONArray())
        // Holds every id in the list, hidden or not.
        val visibleIds = settings.map { it.library.id }.toSet()
        val merged = settings.map {
            JSONObject().put("id", it.library.id).put("name", it.library.name).put("type", it.library.collectionType).put("visible", it.visible)
        }.toMutableList()
        (0 until previous.length()).mapNotNull(previous::optJSONObject).filterNot { it.optString("id") in visibleIds }.forEach(merged::add)
        preferences.edit().putString(accountKey(session), JSONArray(merged).toString()).apply()
    }

    fun restoreCloud(session: EmbySession, entries: List<Pair<String, Boolean>>, available: List<EmbyLibrary>): List<EmbyLibrarySetting> {
        val key = accountKey(session)
        val previous = runCatching { JSONArray(preferences.getString(key, "[]")) }.getOrDefault(JSONArray())
        val previousById = (0 until previous.length()).mapNotNull(previous::optJSONObject).associateBy { it.optString("id") }
        val availableById = available.associateBy(EmbyLibrary::id)
        val cloudIds = entries.map { it.first }.toSet()
        val merged = entries.map { (id, visible) ->
            (previousById[id] ?: JSONObject().put("id", id)).also {
                availableById[id]?.let { library -> it.put("name", library.name).put("type", library.collectionType) }
            }.put("visible", visible)
        }.toMutableList()
            .apply { addAll(previousById.filterKeys { it !in cloudIds }.values) }
        // Uses commit so the layout and exact flag are stored before returning; a failed write
        // throws IllegalStateException.
        check(preferences.edit().putString(key, JSONArray(merged).toString()).putBoolean(cloudExactKey(), true).commit())
        // The result follows cloud order, skips ids the server no longer offers and appends
        // available libraries not in the layout.
        return merged.mapNotNull { option ->
            availableById[option.optString("id")]?.let { EmbyLibrarySetting(it, option.optBoolean("visible", true)) }
        } + available.filter { it.id !in merged.map { value -> value.optString("id") }.toSet() }.map { EmbyLibrarySetting(it) }
    }

    /**
     * Trims, applies NFKC, lowercases and drops all whitespace, so " Kids  Movies " becomes
     * "kidsmovies".
     */
    private fun normalize(value: String): String = Normalizer.normalize(value.trim(), Normalizer.Form.NFKC).lowercase(Locale.ROOT).replace(Regex("\\s+"), "")
    private fun legacyKey(session: EmbySession): String = "library_settings_${session.serverUrl.trim().lowercase(Locale.ROOT).hashCode()}_${session.userId}"
    private fun accountKey(session: EmbySession): String = if (ownerUid > 0L) "library_layout_account_$ownerUid" else "library_layout_emby_${session.userId}"
    private fun cloudExactKey(): String = "library_cloud_exact_$ownerUid"
}

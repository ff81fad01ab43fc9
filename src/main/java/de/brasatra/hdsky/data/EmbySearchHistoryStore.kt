/*
 * Keeps up to 12 distinct recent search keywords as a JSON array in SharedPreferences, newest
 * first. add puts the new query in front of what load returns, then removes duplicates, trims the
 * list, saves it and returns it.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import org.json.JSONArray

class EmbySearchHistoryStore(private val preferences: SharedPreferences) {
    fun load(): List<String> = runCatching {
        // Malformed stored JSON yields an empty history.
        val array = JSONArray(preferences.getString(KEY_SEARCH_HISTORY, "[]").orEmpty())
        buildList {
            for (index in 0 until array.length()) {
                val keyword = array.optString(index).takeIf(String::isNotBlank) ?: continue
                add(keyword)
            }
        }
    }.getOrDefault(emptyList())
        .distinct()
        .take(MAX_SEARCH_HISTORY)

    fun add(query: String): List<String> {
        // For example, " Dune " with stored [A, Dune] becomes [Dune, A]; a blank query is filtered
        // out, but the list is still rewritten.
        val updated = (listOf(query.trim()) + load())
            .filter(String::isNotBlank)
            .distinct()
            .take(MAX_SEARCH_HISTORY)
        val array = JSONArray()
        updated.forEach(array::put)
        preferences.edit().putString(KEY_SEARCH_HISTORY, array.toString()).apply()
        return updated
    }

    private companion object {
        const val KEY_SEARCH_HISTORY = "emby_search_history"
        const val MAX_SEARCH_HISTORY = 12
    }
}

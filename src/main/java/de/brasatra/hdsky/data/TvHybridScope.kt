/*
 * Holds a hashed server key and a set of root IDs, and accepts a JSON summary only if it declares
 * exactly that scope.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

// 摘要仅在 schemaVersion、serverKey 与 rootID 集合完全一致时可用。
data class TvHybridScope(val serverKey: String, val roots: Set<String>) {
    fun permits(summary: JSONObject): Boolean {
        val array = summary.optJSONArray("rootIDs") ?: return false
        val summaryRoots = (0 until array.length()).map(array::optString)
        val unique = summaryRoots.toSet()
        // Sizes are compared before set equality because toSet would hide duplicates, e.g.
        // ["a","a"] against roots {a} fails.
        return if (summary.optInt("schemaVersion") != 1 || summary.optString("serverKey") != serverKey || summaryRoots.any(String::isBlank) || unique.size != summaryRoots.size) false else unique == roots
    }
}

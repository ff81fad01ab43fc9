/*
 * Derives a scope from user, server and views JSON only when the user id matches and the policy
 * limits no folders, tags or ratings. It returns null otherwise, and also when the view list is
 * missing, empty, blank or duplicated.
 */
@file:JvmName("TvHybridScopeKt")

package de.brasatra.hdsky.data

import java.security.MessageDigest

import org.json.JSONObject

// 仅当用户策略完全开放时派生作用域；serverKey 为服务器 Id 的 SHA-256 十六进制串。
// 空白或重复的 rootID 均拒绝。
fun tvHybridScope(user: JSONObject, server: JSONObject, views: JSONObject, userId: String): TvHybridScope? {
    if (userId.isBlank() || user.optString("Id") != userId) return null
    val serverId = server.optString("Id").takeIf(String::isNotBlank) ?: return null
    val policy = user.optJSONObject("Policy") ?: return null
    if (!policy.optBoolean("EnableAllFolders") ||
            policy.optBoolean("IsDisabled") ||
            policy.optInt("MaxParentalRating") != 0 ||
            listOf("BlockedTags", "ExcludedTags", "BlockUnratedItems", "ExcludedSubFolders")
                .any { (policy.optJSONArray(it)?.length() ?: 0) > 0 }) {
        return null
    }
    val items = views.optJSONArray("Items") ?: return null
    // A missing or non-object item becomes an empty string, so the blank check below rejects it.
    val roots = (0 until items.length()).map { items.optJSONObject(it)?.optString("Id").orEmpty() }
    val unique = roots.toSet()
    if (roots.any(String::isBlank) || unique.size != roots.size || unique.isEmpty()) return null

    // Each byte is masked to 0..255 so negative bytes print as two hex digits, e.g. -1 gives ff.
    val digest = MessageDigest.getInstance("SHA-256").digest(serverId.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return TvHybridScope(digest, unique)
}

/*
 * Models a stored Emby server configuration, covering login, token and alternative routes, and
 * converts it to and from JSON with schemaVersion 1.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class EmbyCloudConfig(
    val serverUrl: String,
    val username: String,
    val password: String = "",
    val accessToken: String = "",
    val userId: String = "",
    val userName: String = "",
    val routes: List<EmbyRoute> = emptyList(),
) {
    /**
     * Yields a session only when both the token and user id are present and the server URL is
     * allowed; otherwise it returns null.
     */
    fun tokenSession(): EmbySession? =
        takeIf { accessToken.isNotBlank() && userId.isNotBlank() && isAllowedEmbyServerUrl(serverUrl) }
            ?.let { EmbySession(serverUrl, accessToken, userId, userName, "hdsky-android") }

    /**
     * A blank value keeps the existing password rather than clearing it.
     */
    fun withPassword(value: String): EmbyCloudConfig =
        if (value.isBlank()) this else copy(password = value)
}

/**
 * Routes that repeat a URL are written once, with the first occurrence kept.
 */
@Throws(JSONException::class)
fun EmbyCloudConfig.toJson(): JSONObject = JSONObject()
    .put("schemaVersion", 1)
    .put("serverUrl", serverUrl)
    .put("username", username)
    .put("password", password)
    .put("accessToken", accessToken)
    .put("userId", userId)
    .put("userName", userName)
    .put("routes", JSONArray().also { array ->
        routes.distinctBy { it.url }.forEach { route ->
            array.put(JSONObject().put("id", route.id).put("name", route.name).put("url", route.url))
        }
    })

fun parseEmbyCloudConfig(root: JSONObject?): EmbyCloudConfig? {
    // A missing schemaVersion counts as 1, and any other version rejects the whole config.
    if (root == null || root.optInt("schemaVersion", 1) != 1) return null
    // A disallowed server URL becomes null, and a route URL is used as the primary instead.
    val serverUrl = root.optString("serverUrl").takeIf(::isAllowedEmbyServerUrl)
    val username = root.optString("username").trim()
    val accessToken = root.optString("accessToken")
    val userId = root.optString("userId")
    // Parsing needs either a username or both the access token and the user id.
    if (username.isBlank() && (accessToken.isBlank() || userId.isBlank())) return null
    val array = root.optJSONArray("routes") ?: JSONArray()
    val parsedRoutes = buildList {
        // At most 100 routes are read from the stored config.
        for (index in 0 until array.length().coerceAtMost(100)) {
            val item = array.optJSONObject(index) ?: continue
            val url = item.optString("url").takeIf(::isAllowedEmbyServerUrl) ?: continue
            // A missing id defaults to the URL, and a blank name gets defaultEmbyRouteName.
            add(EmbyRoute(item.optString("id", url), item.optString("name").ifBlank { defaultEmbyRouteName(url) }, url))
        }
    }.distinctBy { it.url }.toMutableList()
    // For example, with a rejected serverUrl and routes [A, B], A becomes primary and the list is
    // kept as is. With no routes at all, parsing fails.
    val primaryUrl = serverUrl ?: parsedRoutes.firstOrNull()?.url ?: return null
    // Make sure the primary server is always present as the first route.
    if (parsedRoutes.none { it.url == primaryUrl }) parsedRoutes.add(0, EmbyRoute(primaryUrl, "主线路", primaryUrl))
    return EmbyCloudConfig(primaryUrl, username, root.optString("password"), accessToken, userId, root.optString("userName"), parsedRoutes)
}

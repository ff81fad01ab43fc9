/*
 * Keeps the user's Emby routes as a JSON array in SharedPreferences. Both reading and writing drop
 * entries whose URL fails isAllowedEmbyServerUrl, then remove duplicates first by URL and then by
 * id, keeping the first of each. upsert and upsertMany take the caller's current list, merge input
 * normalized through normalizeRouteUrl, persist the merged list and return it, so callers should
 * keep the returned list as their state. The top-level helpers split pasted input, normalize
 * addresses and derive default names for these merge paths.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyRoute
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

class EmbyRouteStore(private val preferences: SharedPreferences) {
    fun load(): List<EmbyRoute> {
        // A missing key gives an empty list, and runCatching turns malformed JSON into an empty
        // list as well.
        val raw = preferences.getString(KEY_ROUTES, null) ?: return emptyList()
        return runCatching {
            val parsed = JSONArray(raw)
            buildList {
                for (index in 0 until parsed.length()) {
                    // Non-object elements and entries with a blank URL are skipped rather than
                    // failing the whole load.
                    val entry = parsed.optJSONObject(index) ?: continue
                    val url = entry.optString("url").takeIf { it.isNotBlank() } ?: continue
                    if (!isAllowedEmbyServerUrl(url)) continue
                    add(
                        EmbyRoute(
                            id = entry.optString("id", url),
                            name = entry.optString("name").ifBlank { defaultEmbyRouteName(url) },
                            url = url,
                        ),
                    )
                }
            }
                .distinctBy { it.url }
                .distinctBy { it.id }
        }.getOrDefault(emptyList())
    }

    fun persist(routes: List<EmbyRoute>) {
        val array = JSONArray()
        routes.filter { isAllowedEmbyServerUrl(it.url) }
            .distinctBy { it.url }
            .distinctBy { it.id }
            .forEach { route ->
            array.put(
                JSONObject()
                    .put("id", route.id)
                    .put("name", route.name)
                    .put("url", route.url),
            )
        }
        // apply() saves in the background and reports no write failure to the caller.
        preferences.edit().putString(KEY_ROUTES, array.toString()).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY_ROUTES).apply()
    }

    fun upsert(
        routes: List<EmbyRoute>,
        name: String,
        rawUrl: String,
    ): List<EmbyRoute> {
        val normalizedUrl = normalizeRouteUrl(rawUrl)
        // The lookup uses the normalized form, so typed input matches a stored route only after
        // passing through the same normalization.
        val existing = routes.find { it.url == normalizedUrl }
        // A new route uses its normalized URL as its id.
        val updated = if (existing == null) {
            routes + EmbyRoute(
                id = normalizedUrl,
                name = name.trim().ifBlank { defaultEmbyRouteName(normalizedUrl) },
                url = normalizedUrl,
            )
        } else {
            routes.map { route ->
                if (route.url == normalizedUrl) {
                    // An existing route keeps its id, and it also keeps its name when the trimmed
                    // input name is blank.
                    route.copy(name = name.trim().ifBlank { route.name })
                } else {
                    route
                }
            }
        }
        persist(updated)
        return updated
    }

    fun upsertMany(
        routes: List<EmbyRoute>,
        name: String,
        rawUrls: String,
    ): List<EmbyRoute> {
        val inputs = splitRouteInputs(rawUrls)
        // require throws IllegalArgumentException when the input holds no non-blank entry.
        require(inputs.isNotEmpty()) { "请输入线路域名地址" }
        val normalizedUrls = inputs.map { normalizeRouteUrl(it) }
        val inputName = name.trim()
        // With several URLs at once, every route gets its derived name instead of the shared input name.
        val assignDerivedNames = normalizedUrls.size > 1
        // Removing URL duplicates first means indexOfFirst below finds the only copy of each URL.
        val updated = routes.distinctBy { it.url }.toMutableList()

        // A URL pasted twice is handled once.
        normalizedUrls.distinct().forEach { url ->
            val index = updated.indexOfFirst { it.url == url }
            val routeName = if (assignDerivedNames) {
                defaultEmbyRouteName(url)
            } else {
                inputName.ifBlank { defaultEmbyRouteName(url) }
            }
            if (index >= 0) {
                // Unlike upsert, this always overwrites the existing name, so a single URL with a
                // blank name replaces a custom name with the derived one.
                updated[index] = updated[index].copy(name = routeName)
            } else {
                updated += EmbyRoute(
                    id = url,
                    name = routeName,
                    url = url,
                )
            }
        }

        // A new route's id is its URL, which can clash with an id another route already holds; the
        // earlier route in the list is kept.
        val result = updated.distinctBy { it.id }
        persist(result)
        return result
    }

    private companion object {
        const val KEY_ROUTES = "emby_routes"
    }
}

/** Splits pasted route input (one route a line; commas, semicolons and spaces also separate) into non-blank entries. */
fun splitRouteInputs(rawUrls: String): List<String> =
    rawUrls.split(Regex("[\\s,，;；]+")).map { it.trim() }.filter { it.isNotBlank() }

/** A route's stored form: the allow-listed server address with its scheme (https when none is given) and `/emby`. */
fun normalizeRouteUrl(rawUrl: String): String =
    normalizeAllowedEmbyUrl(rawUrl, allowImplicitHttps = true, blankMessage = "请输入线路域名地址")

/** The name a route gets when none is given: its host, with the port when the address names one. */
fun defaultEmbyRouteName(url: String): String =
    runCatching {
        val parsed = url.toHttpUrl()
        if (parsed.port == HttpUrl.defaultPort(parsed.scheme)) parsed.host else "${parsed.host}:${parsed.port}"
    }.getOrDefault(url)

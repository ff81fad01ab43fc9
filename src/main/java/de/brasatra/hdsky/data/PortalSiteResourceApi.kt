/*
 * Asks the portal's relay for HDSky resource list or detail HTML, building a query path for each,
 * and shares one private reader that turns the JSON reply into a relay result with cache flags.
 */
package de.brasatra.hdsky.data

import java.net.URLEncoder

suspend fun PortalApi.fetchHDSkyResourceList(
    query: String,
    categoryId: Int,
    page: Int,
    forceRefresh: Boolean
): HDSkySiteResourceRelayResult {
    // The query is trimmed and then form-encoded, so spaces become plus signs.
    val encodedQuery = URLEncoder.encode(query.trim(), "UTF-8")
    // Out-of-range values are clamped rather than rejected: categoryId -3 is sent as 0 and page 0
    // is sent as 1.
    val path = "/api/portal/site-resources/list?query=$encodedQuery&categoryId=${categoryId.coerceAtLeast(0)}&page=${page.coerceAtLeast(1)}&forceRefresh=${if (forceRefresh) "1" else "0"}"
    return getRelayResult(path)
}

suspend fun PortalApi.fetchHDSkyResourceDetail(torrentId: Long, forceRefresh: Boolean): HDSkySiteResourceRelayResult {
    val path = "/api/portal/site-resources/detail?id=$torrentId&forceRefresh=${if (forceRefresh) 1 else 0}"
    return getRelayResult(path)
}

private suspend fun PortalApi.getRelayResult(path: String): HDSkySiteResourceRelayResult {
    val result = get(path)
    val html = result.optString("html", "")
    // A missing or blank html field becomes a 502 error instead of an empty page; the cache fields
    // default to false and 0.
    if (html.isBlank()) {
        throw PortalApiException("VPS 资源中转返回为空", 502)
    }
    return HDSkySiteResourceRelayResult(
        html = html,
        fromCache = result.optBoolean("fromCache", false),
        cacheStale = result.optBoolean("cacheStale", false),
        cachedAtMs = result.optLong("cachedAtMs", 0L)
    )
}

/*
 * Stand-in for the portal's site relay and site-cookie store (the app's own backend; not the real
 * one). The portal stand-in mounts it on GET /api/portal/site-resources/list and /detail, and on
 * GET, POST /backup and DELETE /api/portal/site-cookie: it passes the signed-in portal uid and the
 * request's parameters, and answers with the status and the body fields returned here, adding its
 * own success flag. The relay fetches the site stand-in's pages with the cookie that uid backed up,
 * and keeps them for five minutes (fromCache, cachedAtMs); if a refetch fails it serves the kept
 * page marked cacheStale.
 */
package stubs.site

class SiteRelayAnswer(val status: Int, val fields: Map<String, Any?>)

class SiteRelay(private val site: SiteStub, private val clock: () -> Long = System::currentTimeMillis) {
    private class Saved(val cookie: String, val updatedAtMs: Long)
    private class Kept(val html: String, val atMs: Long)

    private val cookies = mutableMapOf<Long, Saved>()
    private val pages = mutableMapOf<String, Kept>()

    @Synchronized
    fun backupCookie(uid: Long, cookie: String): SiteRelayAnswer {
        if (cookie.isBlank()) return SiteRelayAnswer(400, mapOf("error" to "Cookie 不能为空"))
        return saveCookie(uid, cookie.trim())
    }

    @Synchronized
    fun cookie(uid: Long): SiteRelayAnswer {
        val saved = cookies[uid]
        return SiteRelayAnswer(
            200,
            mapOf("hasCookie" to !saved?.cookie.isNullOrBlank(), "cookie" to saved?.cookie.orEmpty(), "updatedAtMs" to (saved?.updatedAtMs ?: 0L)),
        )
    }

    @Synchronized
    fun clearCookie(uid: Long): SiteRelayAnswer = saveCookie(uid, "")

    /** page is 1-based as the app sends it; the site's own page index is 0-based. */
    fun list(uid: Long, query: String, categoryId: Int, page: Int, forceRefresh: Boolean): SiteRelayAnswer {
        val params = buildMap {
            query.trim().takeIf { it.isNotEmpty() }?.let { put("search", it) }
            if (categoryId > 0) put("cat", categoryId.toString())
            if (page > 1) put("page", (page - 1).toString())
        }
        return relay(uid, "torrents.php", params, forceRefresh)
    }

    fun detail(uid: Long, id: Long, forceRefresh: Boolean): SiteRelayAnswer =
        relay(uid, "details.php", mapOf("id" to id.toString(), "hit" to "1"), forceRefresh)

    @Synchronized
    private fun relay(uid: Long, path: String, params: Map<String, String>, forceRefresh: Boolean): SiteRelayAnswer {
        val cookie = cookies[uid]?.cookie.orEmpty()
        if (cookie.isBlank()) return SiteRelayAnswer(409, mapOf("error" to "未保存 HDSKY Cookie"))
        val key = "$uid|$path|${params.toSortedMap()}"
        val kept = pages[key]
        val now = clock()
        if (!forceRefresh && kept != null && now - kept.atMs <= FRESH_MS) return answer(kept, fromCache = true, stale = false)
        var page = site.page(path, params, cookie)
        // Like a fetch that follows redirects: an unknown cookie ends on the login page.
        if (page.status == 302) page = site.page("login.php", emptyMap(), null)
        if (page.status != 200) {
            return kept?.let { answer(it, fromCache = true, stale = true) }
                ?: SiteRelayAnswer(502, mapOf("error" to "HDSKY 请求失败：HTTP ${page.status}"))
        }
        val fresh = Kept(page.html, now)
        if (site.userFor(cookie) != null) pages[key] = fresh
        return answer(fresh, fromCache = false, stale = false)
    }

    private fun answer(kept: Kept, fromCache: Boolean, stale: Boolean) = SiteRelayAnswer(
        200,
        mapOf("html" to kept.html, "fromCache" to fromCache, "cacheStale" to stale, "cachedAtMs" to kept.atMs),
    )

    private fun saveCookie(uid: Long, cookie: String): SiteRelayAnswer {
        val updatedAt = maxOf(clock(), (cookies[uid]?.updatedAtMs ?: 0L) + 1)
        cookies[uid] = Saved(cookie, updatedAt)
        pages.keys.removeAll { it.startsWith("$uid|") }
        return SiteRelayAnswer(200, mapOf("updatedAtMs" to updatedAt))
    }

    private companion object {
        const val FRESH_MS = 5 * 60_000L
    }
}

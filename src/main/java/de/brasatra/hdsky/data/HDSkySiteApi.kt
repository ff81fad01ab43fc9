/*
 * Fetches torrent listings, torrent details and .torrent files from the site using a stored cookie
 * session. An in-memory LRU cache and a disk cache sit in front of the network. List and detail
 * reads try fresh cache, then stale cache, then the portal relay, then a direct page request; if
 * the network fails, they fall back to stale cache unless the session was rejected. Every request
 * goes through execute, which attaches the saved cookie and merges any Set-Cookie headers back
 * into the session store. Saving or clearing a cookie wipes both caches and the poster images, so
 * data fetched under one session never outlives it.
 */
package de.brasatra.hdsky.data

import android.content.Context
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.SiteTorrentDetail
import de.brasatra.hdsky.model.SiteTorrentPage
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * When no session store is passed, one is built from the application context.
 */
class HDSkySiteApi(
    context: Context,
    private val sessionStore: HDSkySessionStore = HDSkySessionStore(context.applicationContext),
) {
    private val appContext = context.applicationContext
    private val resourceCache = HDSkyResourceCache(appContext)
    private val portalApi = PortalApi(appContext)
    /**
     * Redirects are followed, so a redirect to the login page ends on a final URL that requestText
     * can inspect.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .build()
    /**
     * Guards both memory maps, which are read and written from IO-dispatcher threads.
     */
    private val cacheLock = Any()
    /**
     * The map is access-ordered (third argument true), so each get moves its entry to the end and
     * removeEldestEntry drops the least recently used one. For example, storing a ninth page
     * evicts whichever of the eight was touched longest ago.
     */
    private val pageMemoryCache = object : LinkedHashMap<String, HDSkyResourceCache.CachedPage>(
        MEMORY_PAGE_CAPACITY,
        0.75f,
        true,
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, HDSkyResourceCache.CachedPage>?): Boolean {
            return size > MEMORY_PAGE_CAPACITY
        }
    }
    /**
     * Uses the same LRU scheme for details, keyed by torrent id and capped at 48 entries.
     */
    private val detailMemoryCache = object : LinkedHashMap<Long, HDSkyResourceCache.CachedDetail>(
        MEMORY_DETAIL_CAPACITY,
        0.75f,
        true,
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, HDSkyResourceCache.CachedDetail>?): Boolean {
            return size > MEMORY_DETAIL_CAPACITY
        }
    }

    fun hasSession(): Boolean = sessionStore.hasCookie()

    fun currentCookie(): String = sessionStore.loadCookie()

    fun normalizeCookie(rawCookie: String): String = sessionStore.normalizeCookie(rawCookie)

    fun cookieUpdatedAtMs(): Long = sessionStore.cookieUpdatedAtMs()

    /**
     * Any cookie change clears the memory cache, the disk cache and the poster images, because the
     * cached pages were fetched under the old session.
     */
    fun saveCookie(cookie: String, updatedAtMs: Long = System.currentTimeMillis()) {
        sessionStore.saveCookie(cookie, updatedAtMs)
        clearMemoryCache()
        resourceCache.clear()
        HDSkyPosterImages.clear(appContext)
    }

    /**
     * Saves the new cookie first so that validateSession sends it. On any failure it restores the
     * earlier cookie, or clears the session if there was none, then rethrows. Both recovery paths
     * clear the caches again.
     */
    suspend fun saveCookieValidated(cookie: String) {
        val previousCookie = currentCookie()
        saveCookie(cookie)
        try {
            validateSession()
        } catch (error: Throwable) {
            if (previousCookie.isBlank()) {
                clearSession()
            } else {
                saveCookie(previousCookie)
            }
            throw error
        }
    }

    fun clearSession(updatedAtMs: Long = System.currentTimeMillis()) {
        sessionStore.clear(updatedAtMs)
        clearMemoryCache()
        resourceCache.clear()
        HDSkyPosterImages.clear(appContext)
    }

    /**
     * Succeeds only when the torrents page loads without a 401, a redirect to login.php or a
     * login-page body, and returns that page's HTML.
     */
    suspend fun validateSession(): String = withContext(Dispatchers.IO) {
        if (!hasSession()) throw HDSkyAuthRequiredException()
        requestText("$BASE_URL/torrents.php")
    }

    /**
     * Cache order is an entry no older than 5 minutes, then (if allowStale) one up to 30 days old,
     * then the network. forceRefresh skips both cache reads, but a failed network call can still
     * return a stale entry.
     */
    suspend fun listTorrents(
        query: String = "",
        categoryId: Int = 0,
        page: Int = 1,
        forceRefresh: Boolean = false,
        allowStale: Boolean = true,
    ): SiteTorrentPage = withContext(Dispatchers.IO) {
        // Callers use 1-based page numbers; 0 or a negative page becomes 1.
        val requestedPage = page.coerceAtLeast(1)
        val cacheKey = listCacheKey(query, categoryId, requestedPage)
        if (!forceRefresh) {
            readCachedPage(cacheKey, LIST_CACHE_MAX_AGE_MS)?.let { cached ->
                return@withContext withCachedPosters(cached.value).copy(
                    fromCache = true,
                    cachedAt = cached.savedAt,
                    cacheStale = false,
                )
            }
            if (allowStale) {
                readCachedPage(cacheKey, STALE_CACHE_MAX_AGE_MS)?.let { cached ->
                    return@withContext withCachedPosters(cached.value).copy(
                        fromCache = true,
                        cachedAt = cached.savedAt,
                        cacheStale = true,
                    )
                }
            }
        }
        // The site's page parameter is 0-based, so requested page 3 sends page=2 and page 1 sends
        // no page parameter.
        val offsetPage = requestedPage - 1
        val list = BASE_URL.toHttpUrl().newBuilder()
            .addPathSegment("torrents.php")
            .addQueryParameter("seeders", "")
            .addQueryParameter("search_area", "0")
            .addQueryParameter("search_mode", "0")
            .addQueryParameter("incldead", "1")
            .addQueryParameter("spstate", "0")
            .addQueryParameter("inclbookmarked", "0")
            .addQueryParameter("keepered", "0")
        // A blank or whitespace-only query adds no search parameter. The cache key uses the same
        // trimmed text, so "abc " and "abc" share one entry.
        query.trim().takeIf { it.isNotBlank() }?.let { list.addQueryParameter("search", it) }
        if (categoryId > 0) list.addQueryParameter("cat", categoryId.toString())
        if (offsetPage > 0) list.addQueryParameter("page", offsetPage.toString())
        val listUrl = list.build()
        runCatching {
            val source = requestListSource(
                query = query,
                categoryId = categoryId,
                page = requestedPage,
                forceRefresh = forceRefresh,
                directUrl = listUrl.toString(),
            )
            val parsed = withCachedPosters(HDSkyHtmlParser.parseList(source.html, requestedPage, BASE_URL))
            // A relay result carries its own cache time; a direct fetch reports 0, so the current
            // time is used instead.
            val networkCachedAt = if (source.cachedAtMs > 0L) source.cachedAtMs else System.currentTimeMillis()
            // The copy written to both caches has its flags reset; only the returned page reports
            // whether the relay served it from its cache.
            val networkPage = parsed.copy(
                fromCache = false,
                cachedAt = 0L,
                cacheStale = false,
            )
            val page = networkPage.copy(
                fromCache = source.fromCache,
                cachedAt = networkCachedAt,
                cacheStale = source.cacheStale,
            )
            rememberPage(
                cacheKey,
                HDSkyResourceCache.CachedPage(
                    value = networkPage,
                    savedAt = networkCachedAt,
                ),
            )
            resourceCache.writePage(cacheKey, networkPage, networkCachedAt)
            page
        }.getOrElse { error ->
            if (error is HDSkyAuthRequiredException) throw error
            // Auth failures were rethrown just above. Any other failure falls back to a page up to
            // 30 days old, regardless of allowStale or forceRefresh.
            readCachedPage(cacheKey, STALE_CACHE_MAX_AGE_MS)?.let { cached ->
                return@withContext withCachedPosters(cached.value).copy(
                    fromCache = true,
                    cachedAt = cached.savedAt,
                    cacheStale = true,
                )
            }
            throw error
        }
    }

    /**
     * Returns any detail up to 30 days old and marks it stale when it is older than 6 hours;
     * returns null when nothing is cached. A non-positive id throws IllegalArgumentException.
     */
    suspend fun cachedDetail(torrentId: Long): CachedTorrentDetail? = withContext(Dispatchers.IO) {
        require(torrentId > 0) { "无效的种子 ID" }
        readCachedDetail(torrentId, STALE_CACHE_MAX_AGE_MS)?.let { cached ->
            CachedTorrentDetail(
                value = cached.value,
                savedAt = cached.savedAt,
                stale = !isWithinAge(cached.savedAt, DETAIL_CACHE_MAX_AGE_MS),
            )
        }
    }

    /**
     * A cached detail that already has a poster is returned as is. Otherwise the detail is
     * fetched, and refresh is forced only when a cached copy exists, so that detail does not hand
     * back that same poster-less copy.
     */
    suspend fun detailForPoster(torrentId: Long): SiteTorrentDetail {
        val cached = cachedDetail(torrentId)
        return if (cached?.value?.torrent?.posterUrl?.isNotBlank() == true) {
            cached.value
        } else {
            detail(torrentId, forceRefresh = cached != null)
        }
    }

    suspend fun detail(
        torrentId: Long,
        forceRefresh: Boolean = false,
    ): SiteTorrentDetail = withContext(Dispatchers.IO) {
        require(torrentId > 0) { "无效的种子 ID" }
        if (!forceRefresh) {
            // A non-forced call accepts only detail entries under 6 hours old.
            readCachedDetail(torrentId, DETAIL_CACHE_MAX_AGE_MS)?.let { cached ->
                return@withContext cached.value
            }
        }
        val detailUrl = "$BASE_URL/details.php?id=$torrentId&hit=1"
        runCatching {
            val source = requestDetailSource(
                torrentId = torrentId,
                forceRefresh = forceRefresh,
                directUrl = detailUrl,
            )
            val detail = HDSkyHtmlParser.parseDetail(source.html, torrentId, BASE_URL)
            val networkCachedAt = if (source.cachedAtMs > 0L) source.cachedAtMs else System.currentTimeMillis()
            rememberDetail(torrentId, HDSkyResourceCache.CachedDetail(detail, networkCachedAt))
            resourceCache.writeDetail(detail, networkCachedAt)
            detail
        }.getOrElse { error ->
            if (error is HDSkyAuthRequiredException) throw error
            readCachedDetail(torrentId, STALE_CACHE_MAX_AGE_MS)?.let { cached ->
                return@withContext cached.value
            }
            throw error
        }
    }

    suspend fun downloadTorrent(torrentId: Long): DownloadedTorrent = withContext(Dispatchers.IO) {
        require(torrentId > 0) { "无效的种子 ID" }
        val detailUrl = "$BASE_URL/details.php?id=$torrentId&hit=1"
        // Always loads the detail page fresh, bypassing both caches, because the download link is
        // taken from this HTML.
        val html = requestText(detailUrl)
        val downloadUrl = HDSkyHtmlParser.extractDownloadUrl(html, torrentId, BASE_URL)
            ?: throw HDSkySiteException("详情页未找到种子下载链接")
        execute(downloadUrl).use { response ->
            val body = response.body ?: throw HDSkySiteException("种子下载响应为空")
            // contentLength is -1 when the size is unknown, which passes this check, so the 30 MiB
            // limit only applies when the server declares a size.
            if (body.contentLength() > MAX_TORRENT_BYTES) {
                throw HDSkySiteException("种子文件超过 30 MB，已拒绝下载")
            }
            val bytes = body.bytes()
            // A login page served with a success status is caught by decoding the body as UTF-8
            // and testing it.
            if (response.code == 401 || HDSkyHtmlParser.isLoginPage(bytes.toString(Charsets.UTF_8))) {
                throw HDSkyAuthRequiredException()
            }
            // The download needs both a 2xx status and content that looks like a bencoded torrent.
            if (response.code !in 200..299 || !looksLikeTorrent(bytes)) {
                throw HDSkySiteException("种子下载失败：HTTP ${response.code}")
            }
            DownloadedTorrent(bytes = bytes, fileName = "$torrentId.torrent")
        }
    }

    private fun requestText(url: String): String {
        return execute(url).use { response ->
            val body = response.body?.string().orEmpty()
            // The checks run in order: a 401 or a final URL on login.php means the session is
            // gone; any other non-2xx status is a site error; a 2xx response whose body is the
            // login page is also treated as lost auth.
            if (response.code == 401 || response.request.url.encodedPath.contains("login.php")) {
                throw HDSkyAuthRequiredException()
            }
            if (!response.isSuccessful) throw HDSkySiteException("HDSKY 请求失败：HTTP ${response.code}")
            if (HDSkyHtmlParser.isLoginPage(body)) throw HDSkyAuthRequiredException()
            body
        }
    }

    /**
     * The cookie is loaded for each request, so cookies merged from earlier responses are sent on
     * the next call. IOExceptions are rethrown as HDSkySiteException. The Response is returned
     * open, and callers close it with use.
     */
    private fun execute(url: String): Response = try {
        client.newCall(
            Request.Builder()
                .url(url)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("User-Agent", USER_AGENT)
                .header("Referer", "$BASE_URL/")
                .apply {
                    val cookie = sessionStore.loadCookie()
                    if (cookie.isNotBlank()) header("Cookie", cookie)
                }
                .get()
                .build(),
        ).execute().also { response ->
            sessionStore.mergeSetCookies(response.headers("Set-Cookie"))
        }
    } catch (error: IOException) {
        throw HDSkySiteException(error.message ?: "HDSKY 网络连接失败")
    }

    /**
     * Bodies under 32 bytes are rejected. Otherwise the first 256 bytes at most are decoded
     * byte-for-byte as ISO-8859-1 and searched for the start of a bencoded dictionary with one of
     * the usual leading keys.
     */
    private fun looksLikeTorrent(bytes: ByteArray): Boolean {
        if (bytes.size < 32) return false
        val head = bytes.copyOfRange(0, minOf(bytes.size, 256)).toString(Charsets.ISO_8859_1)
        return head.contains("d8:announce") || head.contains("d4:info") || head.contains("d4:name")
    }

    /**
     * For example, query " x ", category 0 and page 2 give "list|x|0|2".
     */
    private fun listCacheKey(query: String, categoryId: Int, page: Int): String {
        return "list|${query.trim()}|$categoryId|$page"
    }

    // Tries the portal relay first and falls back to loading the site page directly.
    private suspend fun requestListSource(
        query: String,
        categoryId: Int,
        page: Int,
        forceRefresh: Boolean,
        directUrl: String,
    ): HDSkySiteResourceRelayResult {
        return try {
            portalApi.fetchHDSkyResourceList(query, categoryId, page, forceRefresh)
        } catch (error: Throwable) {
            // Cancellation is rethrown so a cancelled coroutine does not start a direct fetch. Any
            // other relay failure falls back to the direct page, marked not cached, not stale,
            // with cachedAtMs 0.
            if (error is CancellationException) throw error
            HDSkySiteResourceRelayResult(requestText(directUrl), false, false, 0L)
        }
    }

    // Tries the portal relay first and falls back to loading the site page directly.
    private suspend fun requestDetailSource(
        torrentId: Long,
        forceRefresh: Boolean,
        directUrl: String,
    ): HDSkySiteResourceRelayResult {
        return try {
            portalApi.fetchHDSkyResourceDetail(torrentId, forceRefresh)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            HDSkySiteResourceRelayResult(requestText(directUrl), false, false, 0L)
        }
    }

    /**
     * hashCode combines the content hash of the byte array with the file name's hash.
     */
    data class DownloadedTorrent(
        val bytes: ByteArray,
        val fileName: String,
    ) {
        override fun hashCode(): Int = 31 * bytes.contentHashCode() + fileName.hashCode()
    }

    data class CachedTorrentDetail(
        val value: SiteTorrentDetail,
        val savedAt: Long,
        val stale: Boolean,
    )

    /**
     * Checks memory first, under the lock. On a miss or a too-old entry, it reads from disk
     * outside the lock and promotes any hit into memory.
     */
    private fun readCachedPage(key: String, maxAgeMs: Long): HDSkyResourceCache.CachedPage? {
        synchronized(cacheLock) {
            pageMemoryCache[key]?.takeIf { isWithinAge(it.savedAt, maxAgeMs) }?.let { return it }
        }
        val cached = resourceCache.readPage(key, maxAgeMs) ?: return null
        rememberPage(key, cached)
        return cached
    }

    private fun readCachedDetail(torrentId: Long, maxAgeMs: Long): HDSkyResourceCache.CachedDetail? {
        synchronized(cacheLock) {
            detailMemoryCache[torrentId]?.takeIf { isWithinAge(it.savedAt, maxAgeMs) }?.let { return it }
        }
        val cached = resourceCache.readDetail(torrentId, maxAgeMs) ?: return null
        rememberDetail(torrentId, cached)
        return cached
    }

    private fun rememberPage(key: String, cached: HDSkyResourceCache.CachedPage) {
        synchronized(cacheLock) { pageMemoryCache[key] = cached }
    }

    private fun rememberDetail(torrentId: Long, cached: HDSkyResourceCache.CachedDetail) {
        synchronized(cacheLock) { detailMemoryCache[torrentId] = cached }
    }

    private fun clearMemoryCache() {
        synchronized(cacheLock) {
            pageMemoryCache.clear()
            detailMemoryCache.clear()
        }
    }

    /**
     * A timestamp of 0 or less never counts as fresh; for example, savedAt 0 fails even against
     * the 30-day limit.
     */
    private fun isWithinAge(savedAt: Long, maxAgeMs: Long): Boolean {
        return savedAt > 0L && System.currentTimeMillis() - savedAt <= maxAgeMs
    }

    /**
     * Fills blank posters from cached details up to 30 days old and returns the same page instance
     * when nothing changed. Each lookup may read from disk and promotes any detail it finds into
     * the memory cache.
     */
    private fun withCachedPosters(page: SiteTorrentPage): SiteTorrentPage {
        var changed = false
        val items = page.items.map { torrent ->
            if (torrent.posterUrl.isNotBlank()) return@map torrent
            val posterUrl = readCachedDetail(torrent.id, STALE_CACHE_MAX_AGE_MS)
                ?.value
                ?.torrent
                ?.posterUrl
                .orEmpty()
            if (posterUrl.isNotBlank()) {
                changed = true
                torrent.copy(posterUrl = posterUrl)
            } else torrent
        }
        return if (changed) page.copy(items = items) else page
    }

    /**
     * Cache ages are 5 minutes for lists, 6 hours for details and 30 days for stale fallback; the
     * torrent download cap is 30 MiB.
     */
    companion object {
        val BASE_URL: String get() = EndpointSettings.address("site", "https://hdsky.me")
        private const val USER_AGENT = "HDSkyAndroid/0.5.0 site-resources"
        private const val LIST_CACHE_MAX_AGE_MS = 5 * 60_000L
        private const val DETAIL_CACHE_MAX_AGE_MS = 6 * 60 * 60_000L
        private const val STALE_CACHE_MAX_AGE_MS = 30L * 24 * 60 * 60_000L
        private const val MEMORY_PAGE_CAPACITY = 8
        private const val MEMORY_DETAIL_CAPACITY = 48
        private const val MAX_TORRENT_BYTES = 30L * 1024 * 1024
    }
}

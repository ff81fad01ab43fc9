/*
 * Wraps an Emby server's HTTP JSON API for signing in, listing libraries and items, searching,
 * reading details and changing favourite, played and resume flags. Public suspend methods switch
 * to Dispatchers.IO and build URLs with endpoint and addQuery. They then call the blocking request
 * or requestArray helpers, which add the Emby authorization headers and turn non-2xx replies into
 * EmbyApiException. Item listings go through fetchItemsPaged, which pages through Users/{id}/Items
 * and merges results by id. hybridRaw and authenticateCloud instead use hybridClient, which has
 * tighter timeouts. Every call after sign-in needs the EmbySession returned by authenticate or
 * authenticateCloud.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-user state; each call takes the session explicitly, so one instance can serve
 * several sessions. The default client retries on connection failure.
 */
class EmbyApi(
    private val client: OkHttpClient = OkHttpClient.Builder().retryOnConnectionFailure(true).build()
) {
    /**
     * Built on first use from client via newBuilder, so it shares that client's OkHttp connection
     * pool and dispatcher and only overrides the timeouts. The 20 s callTimeout caps the whole
     * call, including connect, write and read.
     */
    internal val hybridClient: OkHttpClient by lazy {
        client.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }
    /**
     * The password travels only in the JSON body. Because session is null, the Emby authorization
     * header carries no Token part and no X-Emby-Token header is sent.
     */
    suspend fun authenticate(serverUrl: String, username: String, password: String, allowUnrestrictedServer: Boolean = false): EmbySession = withContext(Dispatchers.IO) {
        val normalized = normalizeServerUrl(serverUrl, allowUnrestrictedServer)
        val response = request(
            url = endpoint(normalized, "Users/AuthenticateByName"),
            method = "POST",
            body = JSONObject()
                .put("Username", username)
                .put("Pw", password),
            session = null
        )
        // A successful HTTP reply without a User object or with a blank AccessToken is still
        // treated as a failed login.
        val user = response.optJSONObject("User") ?: throw EmbyApiException("Emby 未返回用户信息")
        val token = response.optString("AccessToken")
        if (token.isBlank()) throw EmbyApiException("Emby 登录成功但没有返回访问令牌")
        // userName falls back to the entered username when the server omits Name. deviceId is the
        // fixed DEVICE_ID, so every session created here reports the same device.
        EmbySession(
            serverUrl = normalized,
            accessToken = token,
            userId = user.optString("Id"),
            userName = user.optString("Name", username),
            deviceId = DEVICE_ID
        )
    }

    /**
     * Same login flow as authenticate, but it always uses the restricted URL normalisation and
     * runs on hybridClient with its shorter timeouts.
     */
    internal suspend fun authenticateCloud(serverUrl: String, username: String, password: String): EmbySession = withContext(Dispatchers.IO) {
        val normalized = normalizeServerUrl(serverUrl, false)
        val authRequest = Request.Builder()
            .url(endpoint(normalized, "Users/AuthenticateByName"))
            .header("Accept", "application/json")
            .header("X-Emby-Authorization", authorizationHeader(null, DEVICE_ID))
            .post(
                JSONObject()
                    .put("Username", username)
                    .put("Pw", password)
                    .toString()
                    .toRequestBody(JSON_MEDIA_TYPE)
            )
            .build()
        hybridClient.newCall(authRequest).useCancellableResponse { response ->
            val raw = response.body?.string().orEmpty()
            // payload is null when the body is not JSON. On a non-2xx code the message then
            // becomes the code-based text. On a 2xx code it falls through to the missing-user
            // error.
            val payload = runCatching { JSONObject(raw) }.getOrNull()
            if (!response.isSuccessful) throw EmbyApiException(payload?.optString("Message") ?: "登录失败 (${response.code})", response.code)
            val user = payload?.optJSONObject("User") ?: throw EmbyApiException("Emby 未返回用户信息")
            val token = payload.optString("AccessToken")
            if (token.isBlank()) throw EmbyApiException("Emby 登录成功但没有返回访问令牌")
            EmbySession(
                normalized,
                token,
                user.optString("Id"),
                user.optString("Name", username),
                DEVICE_ID
            )
        }
    }

    /**
     * Merges three sources keyed by library id: the user's Views, Library/VirtualFolders, and the
     * top-level folder items.
     */
    suspend fun libraries(session: EmbySession): List<EmbyLibrary> = withContext(Dispatchers.IO) {
        val libraries = mutableMapOf<String, EmbyLibrary>()

        fun addAll(libs: List<EmbyLibrary>) {
            libs.forEach { library ->
                libraries.putIfAbsent(library.id, library)
            }
        }

        // Views entries are written with a plain assignment and the later sources use putIfAbsent,
        // so when the same id appears twice the Views version is the one kept.
        runCatching {
            parseEmbyLibraries(request(endpoint(session.serverUrl, "Users/${session.userId}/Views"), "GET", null, session))
        }.getOrElse { emptyUnlessExpired(it) }.forEach { library ->
            libraries[library.id] = library
        }

        runCatching {
            parseEmbyVirtualFolders(requestArray(endpoint(session.serverUrl, "Library/VirtualFolders"), session))
        }.getOrElse { emptyUnlessExpired(it) }.let { addAll(it) }

        runCatching {
            parseEmbyLibraries(
                request(
                    addQuery(
                        endpoint(session.serverUrl, "Users/${session.userId}/Items"),
                        mapOf(
                            "Recursive" to "false",
                            "IncludeItemTypes" to "CollectionFolder,UserView,Folder",
                            "Fields" to "CollectionType", "SortBy" to "SortName", "Limit" to "500"
                        )
                    ),
                    "GET",
                    null,
                    session
                )
            )
        }.getOrElse { emptyUnlessExpired(it) }.let { addAll(it) }

        // Only an empty union of all three sources is an error; one working source is enough.
        if (libraries.isEmpty()) throw EmbyApiException("Emby 没有返回可见媒体库，请检查账号权限")
        // Known names from PREFERRED_LIBRARY_ORDER come first in list order. All others share the
        // same rank and are ordered by name.
        libraries.values.sortedWith(compareBy<EmbyLibrary> { preferredLibraryRank(it.name) }.thenBy { it.name })
    }

    suspend fun items(session: EmbySession, parentId: String): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        // No type list is passed, so the default MEDIA_ITEM_TYPES applies, and Recursive is true
        // only when parentId is blank (see fetchItemsPage).
        fetchItemsPaged(session, parentId, "")
    }

    /** Returns the library's media; searches recursively when the direct children hold folders or no media. */
    suspend fun libraryItems(session: EmbySession, libraryId: String): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        val directChildren = fetchItemsPaged(session, libraryId, "")
        val directMedia = directChildren.filter(::isLibraryMedia)
        // Takes the cheap path only when the direct children already hold media and none of them
        // is a Folder or CollectionFolder.
        if (directMedia.isNotEmpty() && directChildren.none(::isFolderLike)) {
            return@withContext directMedia
        }
        // If the typed recursive query returns nothing, fetchItemsPaged retries it with no type
        // filter; isLibraryMedia then keeps only media types.
        val recursiveMedia = fetchItemsPaged(
            session = session,
            parentId = libraryId,
            searchTerm = "",
            includeItemTypes = LIBRARY_MEDIA_TYPES,
            recursive = true,
            favoritesOnly = false
        ).filter(::isLibraryMedia)
        (directMedia + recursiveMedia).associateBy { it.id }.values.toList().ifEmpty { directChildren }
    }

    suspend fun favoriteItems(session: EmbySession): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        // A blank parentId means the query is not limited to one folder.
        fetchItemsPaged(session, "", "", includeItemTypes = FAVORITE_ITEM_TYPES, recursive = true, favoritesOnly = true)
    }

    suspend fun resumeItems(session: EmbySession): List<EmbyHistoryEntry> = withContext(Dispatchers.IO) {
        val url = addQuery(
            endpoint(session.serverUrl, "Users/${session.userId}/Items/Resume"),
            mapOf(
                "MediaTypes" to "Video", "Recursive" to "true", "SortBy" to "DatePlayed",
                "SortOrder" to "Descending", "Fields" to ITEM_FIELDS, "EnableUserData" to "true",
                "EnableImages" to "true", "EnableImageTypes" to "Primary,Backdrop,Thumb",
                "ImageTypeLimit" to "1", "EnableTotalRecordCount" to "false", "Limit" to "100"
            )
        )
        // Limited to the 100 most recently played partially watched videos. parseItem is passed so
        // the resume parser builds items the same way as the other listings.
        parseEmbyResumeEntries(request(url, "GET", null, session), session, ::parseItem)
    }

    suspend fun search(session: EmbySession, term: String): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        // term is trimmed; a blank term leaves SearchTerm off, so the query becomes a recursive
        // typed listing of everything.
        filterEmbySearchPosters(
            fetchItemsPaged(
                session,
                "",
                term.trim(),
                includeItemTypes = SEARCH_ITEM_TYPES,
                recursive = true,
                favoritesOnly = false
            )
        )
    }

    /**
     * Pages through Movie and Series items linked to the person, with its own loop rather than
     * fetchItemsPaged, so there is no untyped fallback.
     */
    suspend fun actorItems(session: EmbySession, personId: String): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        val result = mutableMapOf<String, EmbyMediaItem>()
        var startIndex = 0
        repeat(MAX_PAGE_COUNT) {
            val response = request(
                addQuery(
                    endpoint(session.serverUrl, "Users/${session.userId}/Items"),
                    mapOf(
                        "PersonIds" to personId,
                        "Recursive" to "true",
                        "IncludeItemTypes" to "Movie,Series",
                        "Fields" to ITEM_FIELDS,
                        "StartIndex" to startIndex.toString(),
                        "Limit" to PAGE_SIZE.toString()
                    )
                ),
                "GET",
                null,
                session
            )
            val items = parseItems(response, session)
            items.forEach { result[it.id] = it }
            startIndex += items.size
            // A missing TotalRecordCount defaults to Int.MAX_VALUE, so only a short page ends the
            // loop. For example, with 350 results the pages have 200 and 150 items and it stops
            // after the second page.
            val total = response.optInt("TotalRecordCount", Int.MAX_VALUE)
            if (items.size < PAGE_SIZE || startIndex >= total) return@withContext result.values.toList()
        }
        // Reached only after MAX_PAGE_COUNT full pages, capping the result at 20,000 items.
        result.values.toList()
    }


    suspend fun itemDetails(session: EmbySession, itemId: String): EmbyMediaItem =
        withContext(Dispatchers.IO) {
            // EnableMediaSources asks for the playable sources on top of ITEM_FIELDS.
            val response = request(
                addQuery(
                    endpoint(session.serverUrl, "Users/${session.userId}/Items/$itemId"),
                    mapOf(
                        "Fields" to ITEM_FIELDS,
                        "EnableUserData" to "true",
                        "EnableMediaSources" to "true"
                    )
                ),
                "GET",
                null,
                session
            )
            parseItem(response, session)
        }

    suspend fun seriesDetails(session: EmbySession, seriesId: String): List<EmbySeason> = withContext(Dispatchers.IO) {
        // If the series has no Season children, fetchItemsPaged falls back to every child type,
        // and those items are then treated as seasons.
        val seasons = fetchItemsPaged(
            session,
            seriesId,
            "",
            includeItemTypes = "Season",
            recursive = false,
            favoritesOnly = false
        ).sortedWith(compareBy({ it.indexNumber }, { it.name }, { it.id }))
        // Issues one sequential episode listing per season, so a series with 8 seasons costs at
        // least 9 item queries.
        seasons.map { season ->
            val episodes = fetchItemsPaged(
                session,
                season.id,
                "",
                includeItemTypes = "Episode",
                recursive = false,
                favoritesOnly = false
            ).sortedWith(compareBy({ it.indexNumber }, { it.name }, { it.id }))
            EmbySeason(season.id, season.name, season.indexNumber, season.posterUrl, episodes)
        }
    }
    /**
     * The access token is put in the query as api_key because image loaders fetch the URL without
     * the Emby headers. Example: item 42 with tag t gives
     * .../Items/42/Images/Primary?maxHeight=420&api_key=...&tag=t.
     */
    fun imageUrl(session: EmbySession, itemId: String, imageTag: String, imageType: String = "Primary", maxHeight: Int = 420): String {
        val path = "Items/$itemId/Images/$imageType"
        return addQuery(
            endpoint(session.serverUrl, path),
            buildMap {
                put("maxHeight", maxHeight.toString())
                put("api_key", session.accessToken)
                // A blank tag is omitted rather than sent empty.
                if (imageTag.isNotBlank()) put("tag", imageTag)
            }
        )
    }

    /**
     * Sent as POST with an empty JSON object body and Hide=true in the query.
     */
    suspend fun hideFromResume(session: EmbySession, itemId: String): JSONObject = withContext(Dispatchers.IO) {
        request(
            url = addQuery(endpoint(session.serverUrl, "Users/${session.userId}/Items/$itemId/HideFromResume"), mapOf("Hide" to "true")),
            method = "POST",
            body = JSONObject(),
            session = session
        )
    }

    suspend fun setFavorite(session: EmbySession, itemId: String, favorite: Boolean): JSONObject = withContext(Dispatchers.IO) {
        val path = "Users/${session.userId}/FavoriteItems/$itemId"
        // Adding uses POST with an empty JSON object body; removing uses DELETE with no body.
        // setPlayed follows the same pattern.
        val method = if (favorite) "POST" else "DELETE"
        request(endpoint(session.serverUrl, path), method, if (favorite) JSONObject() else null, session)
    }

    suspend fun setPlayed(session: EmbySession, itemId: String, played: Boolean): JSONObject = withContext(Dispatchers.IO) {
        val path = "Users/${session.userId}/PlayedItems/$itemId"
        val method = if (played) "POST" else "DELETE"
        request(endpoint(session.serverUrl, path), method, if (played) JSONObject() else null, session)
    }

    /**
     * If the typed query returns nothing, it re-runs the same query with no IncludeItemTypes, so
     * callers may get items outside the requested types.
     */
    private fun fetchItemsPaged(
        session: EmbySession,
        parentId: String,
        searchTerm: String,
        includeItemTypes: String = MEDIA_ITEM_TYPES,
        recursive: Boolean? = null,
        favoritesOnly: Boolean = false
    ): List<EmbyMediaItem> {
        val filtered = fetchItemsPagedWithTypes(session, parentId, searchTerm, includeItemTypes, recursive, favoritesOnly)
        if (filtered.isEmpty() && includeItemTypes.isNotBlank()) {
            return fetchItemsPagedWithTypes(session, parentId, searchTerm, "", recursive, favoritesOnly)
        }
        return filtered
    }

    /**
     * Fetches pages of PAGE_SIZE until one of these happens: an empty page, a page shorter than
     * PAGE_SIZE, reaching the last reported total, or no progress. Results are merged by id, so
     * later pages replace duplicates.
     */
    private fun fetchItemsPagedWithTypes(
        session: EmbySession,
        parentId: String,
        searchTerm: String,
        include: String,
        recursive: Boolean?,
        favoritesOnly: Boolean
    ): List<EmbyMediaItem> {
        val result = mutableMapOf<String, EmbyMediaItem>()
        var startIndex = 0
        var expectedTotal: Int? = null
        repeat(MAX_PAGE_COUNT) {
            val page = fetchItemsPage(session, parentId, searchTerm, include, recursive, favoritesOnly, startIndex)
            if (page.items.isEmpty()) return result.values.toList()
            page.items.forEach { result[it.id] = it }
            // Keeps the last total any page reported, because a later page may omit it.
            page.totalRecordCount?.let { expectedTotal = it }
            val nextStart = startIndex + page.items.size
            // With a reported total of 400, the second page ends at nextStart 400, so the loop
            // stops without requesting a third page.
            if (page.items.size < PAGE_SIZE || (expectedTotal != null && nextStart >= expectedTotal!!) || nextStart <= startIndex) return result.values.toList()
            startIndex = nextStart
        }
        return result.values.toList()
    }

    private fun fetchItemsPage(
        session: EmbySession,
        parentId: String,
        searchTerm: String,
        include: String,
        recursive: Boolean?,
        favoritesOnly: Boolean,
        startIndex: Int
    ): EmbyItemPage {
        // When recursive is null, Recursive defaults to true for a search or for a query with no
        // parent, and to false when browsing inside a parent.
        val params = mutableMapOf(
            "Recursive" to (recursive ?: (searchTerm.isNotBlank() || parentId.isBlank())).toString(), "SortBy" to "SortName",
            "SortOrder" to "Ascending", "Fields" to ITEM_FIELDS,
            "Limit" to PAGE_SIZE.toString(),
            "StartIndex" to startIndex.toString()
        )
        if (parentId.isNotBlank()) params["ParentId"] = parentId
        if (searchTerm.isNotBlank()) params["SearchTerm"] = searchTerm
        if (include.isNotBlank()) params["IncludeItemTypes"] = include
        if (favoritesOnly) params["IsFavorite"] = "true"
        val url = addQuery(endpoint(session.serverUrl, "Users/${session.userId}/Items"), params)
        val response = request(url, "GET", null, session)
        val items = parseItems(response, session)
        // A missing or negative total becomes null, so paging then relies on page size alone.
        val total = response.optInt("TotalRecordCount", -1).takeIf { it >= 0 }
        return EmbyItemPage(items, total)
    }

    /**
     * Entries that are not objects, or that parse to a blank id, are dropped so the id-keyed
     * merges never see an empty key.
     */
    private fun parseItems(root: JSONObject, session: EmbySession): List<EmbyMediaItem> {
        val items = root.optJSONArray("Items") ?: JSONArray()
        return buildList {
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val parsed = parseItem(item, session)
                if (parsed.id.isNotBlank()) add(parsed)
            }
        }
    }

    private fun isLibraryMedia(item: EmbyMediaItem): Boolean =
        item.type.equals("Movie", ignoreCase = true) ||
            item.type.equals("Series", ignoreCase = true) ||
            item.type.equals("Video", ignoreCase = true) ||
            item.type.equals("BoxSet", ignoreCase = true)

    private fun isFolderLike(item: EmbyMediaItem): Boolean =
        item.type.equals("Folder", ignoreCase = true) ||
            item.type.equals("CollectionFolder", ignoreCase = true)
    internal fun parseItem(item: JSONObject, session: EmbySession): EmbyMediaItem =
        parseEmbyMediaItem(item, session)

    /**
     * The token goes both in X-Emby-Token and in the authorization header. params pass through
     * addQuery, so blank values are dropped.
     */
    internal suspend fun hybridRaw(session: EmbySession, path: String, params: Map<String, String> = emptyMap()): JSONObject =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(addQuery(endpoint(session.serverUrl, path), params))
                .header("Accept", "application/json")
                .header("X-Emby-Token", session.accessToken)
                .header("X-Emby-Authorization", authorizationHeader(session.accessToken, session.deviceId))
                .get().build()
            // The 25 s coroutine timeout sits above hybridClient's own call timeout. When it
            // elapses, withTimeoutOrNull yields null, which is turned into a
            // SocketTimeoutException.
            withTimeoutOrNull(25_000L) {
                hybridClient.newCall(request).useCancellableResponse { response ->
                    val raw = response.body?.string().orEmpty()
                    val payload = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
                    if (!response.isSuccessful) throw EmbyApiException(payload.optString("Message", "${response.code})"), response.code)
                    payload
                }
            } ?: throw SocketTimeoutException("Emby metadata request timed out")
        }

    /**
     * Blocking call on client; the public callers wrap it in Dispatchers.IO. deviceId defaults to
     * the session's device, or DEVICE_ID when there is no session.
     */
    internal fun request(url: String, method: String, body: JSONObject?, session: EmbySession?, deviceId: String = session?.deviceId ?: DEVICE_ID): JSONObject {
        val requestBody = body?.toString()?.toRequestBody(JSON_MEDIA_TYPE)
        val builder = Request.Builder().url(url).header("Accept", "application/json").header("User-Agent", "HDSkyAndroid/0.1.0").header("X-Emby-Authorization", authorizationHeader(session?.accessToken, deviceId)).apply {
            // X-Emby-Token is added only when a non-blank token exists, so login requests carry
            // none.
            if (!session?.accessToken.isNullOrBlank()) header("X-Emby-Token", session!!.accessToken)
        }
        val request = builder.method(method, requestBody).build()
        return client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A 2xx reply with an empty or non-JSON body returns an empty JSONObject rather than
            // failing.
            val payload = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            if (!response.isSuccessful) {
                throw EmbyApiException(payload.optString("Message", "${response.code})"), response.code)
            }
            payload
        }
    }

    /**
     * Used for Library/VirtualFolders, whose reply is a JSON array. A 2xx body that is not an
     * array yields an empty array.
     */
    private fun requestArray(url: String, session: EmbySession): JSONArray {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "HDSkyAndroid/0.1.0")
            .header("X-Emby-Authorization", authorizationHeader(session.accessToken, session.deviceId))
            .header("X-Emby-Token", session.accessToken)
            .get()
            .build()

        return client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val payload = runCatching { JSONObject(raw) }.getOrNull()
                throw EmbyApiException(payload?.optString("Message", "${response.code})") ?: "${response.code})", response.code)
            }
            runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        }
    }

    /**
     * The 401 check lets an expired session surface to the caller while any other per-source error
     * is ignored.
     */
    private fun <T> emptyUnlessExpired(error: Throwable): List<T> {
        if ((error as? EmbyApiException)?.statusCode == 401) throw error
        return emptyList()
    }



    /**
     * Builds the poster URL from the item's Id and PrimaryImageTag using the default Primary type
     * and 420 height.
     */
    private fun imageUrl(session: EmbySession, item: JSONObject): String {
        val itemId = item.optString("Id")
        val tag = item.optString("PrimaryImageTag")
        return imageUrl(session, itemId, tag)
    }

    /**
     * Example: token abc and device d give MediaBrowser Client="HDSky", Device="Android",
     * DeviceId="d", Version="0.1.0", Token="abc". A null or blank token omits the Token part.
     */
    private fun authorizationHeader(token: String?, deviceId: String): String {
        val tokenPart = token?.takeIf(String::isNotBlank)?.let { ", Token=\"$it\"" }.orEmpty()
        return "MediaBrowser Client=\"HDSky\", Device=\"Android\", " +
            "DeviceId=\"$deviceId\", Version=\"0.1.0\"$tokenPart"
    }

    /**
     * Parameters with blank values are skipped, and values are percent-encoded by HttpUrl.
     * toHttpUrl throws IllegalArgumentException for a string it cannot parse as an http or https
     * URL.
     */
    internal fun addQuery(url: String, params: Map<String, String>): String = url.toHttpUrl().newBuilder().apply {
        params.filterValues { it.isNotBlank() }.forEach { (key, value) -> addQueryParameter(key, value) }
    }.build().toString()

    internal fun endpoint(serverUrl: String, path: String): String = "${serverUrl.trimEnd('/')}/${path.trimStart('/')}"

    /**
     * Chooses between the two normalisers based on allowUnrestrictedServer; both receive the same
     * prompt message.
     */
    private fun normalizeServerUrl(rawUrl: String, allowUnrestrictedServer: Boolean = false): String {
        return if (allowUnrestrictedServer) {
            normalizeUnrestrictedEmbyUrl(rawUrl, "请输入 Emby 服务器地址")
        } else {
            normalizeAllowedEmbyUrl(rawUrl, false, "请输入 Emby 服务器地址")
        }
    }

    /**
     * Matching ignores case and surrounding spaces. A name not in the list gets rank
     * PREFERRED_LIBRARY_ORDER.size, which places it after every listed name.
     */
    internal fun preferredLibraryRank(name: String): Int {
        val trimmed = name.trim()
        val index = PREFERRED_LIBRARY_ORDER.indexOfFirst { trimmed.equals(it, ignoreCase = true) }
        return if (index >= 0) index else PREFERRED_LIBRARY_ORDER.size
    }

    /**
     * totalRecordCount is null when the server did not report a usable total.
     */
    private data class EmbyItemPage(val items: List<EmbyMediaItem>, val totalRecordCount: Int?)
    companion object {
        private const val DEVICE_ID = "hdsky-android"
        private const val FAVORITE_ITEM_TYPES = "Movie,Series,Episode,Video,BoxSet"
        private const val SEARCH_ITEM_TYPES = "Movie,Series,Video,BoxSet"
        private const val LIBRARY_MEDIA_TYPES = "Movie,Series,Video,BoxSet"
        private const val ITEM_FIELDS = "Overview,PrimaryImageAspectRatio,ProductionYear,PremiereDate,DateCreated,Path,RunTimeTicks,MediaSources,MediaStreams,Container,VideoType,SortName,IndexNumber,ParentIndexNumber,SeriesId,SeriesName,People,ProviderIds,UserData,ImageTags,PrimaryImageTag,BackdropImageTags,ParentBackdropItemId,ParentBackdropImageTags,ParentThumbItemId,ParentThumbImageTag"
        private const val MEDIA_ITEM_TYPES = "Movie,Series,Season,Episode,Video,BoxSet,Folder,CollectionFolder,MusicAlbum,Audio,MusicArtist"
        /**
         * PAGE_SIZE times MAX_PAGE_COUNT caps any paged listing at 20,000 items.
         */
        private const val PAGE_SIZE = 200
        private const val MAX_PAGE_COUNT = 100
        /**
         * Declares UTF-8 for every JSON request body.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private val PREFERRED_LIBRARY_ORDER = listOf("", "", "", "")
    }
}

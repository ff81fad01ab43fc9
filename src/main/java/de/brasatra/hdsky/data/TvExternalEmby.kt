/*
 * Validates the portal-held vault of external Emby accounts into origin and session pairs, and
 * merges and saves visibility edits into the portal's media library order with revision retries.
 * It also loads each account's Emby content through concurrent queries: resume items, favorites,
 * recent and played episodes, and library shelves. The layout calls compare the portal session's
 * hdskyUid with the owner before and after each portal call, so a result is not used if the
 * signed-in user changes mid-call.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Any failed require or get throws, so one bad account rejects the whole vault rather than being
 * skipped; a reply with no vault gives an empty list.
 */
fun decodeTvExternalAccounts(reply: JSONObject, owner: Long): List<TvExternalAccount> {
    require(owner > 0 && reply.optLong("hdskyUid") == owner)
    val vault = reply.optJSONObject("vault") ?: return emptyList()
    require(vault.optInt("schema") == 1)
    val accounts = vault.getJSONObject("preferences").getJSONArray("accounts").objects()
    require(accounts.size <= 30)
    val sessions = vault.getJSONObject("sessions")
    // Maps lowercase session keys to the stored keys, because the id below comes from
    // UUID.toString(), which is lowercase; if two keys differ only by case, the last one wins.
    val sessionKeys = sessions.keys().asSequence().associateBy { it.lowercase() }
    val ids = mutableSetOf<String>()
    return accounts.map { account ->
        val id = UUID.fromString(account.getString("id")).toString()
        require(ids.add(id))
        val serverId = account.getString("serverID")
        require(serverId.isNotBlank())
        // getValue throws when the account has no session.
        val session = sessions.getJSONObject(sessionKeys.getValue(id))
        val address = account.getString("address")
        val http = requireNotNull(address.toHttpUrlOrNull())
        // The address must be https with no user info, query or fragment, and must match serverURL
        // exactly as text, so a trailing-slash difference fails.
        require(
            http.isHttps &&
                http.username.isEmpty() && http.password.isEmpty() &&
                http.query == null && http.fragment == null &&
                address == session.getString("serverURL"),
        )
        val userId = account.getString("userID")
        val token = session.getString("accessToken")
        require(
            userId.isNotBlank() && token.isNotBlank() &&
                userId == session.getString("userID"),
        )
        TvExternalAccount(
            TvEmbyOrigin(
                id,
                account.optString("label").ifBlank { http.host },
            ),
            EmbySession(
                address,
                token,
                userId,
                session.optString("userName"),
                "hdsky-android",
            ),
        )
    }
}

// Lowercases the provider part before the first '/' so ids compare regardless of its case.
private fun canonical(stored: String) =
    "${stored.substringBefore('/').lowercase()}/${stored.substringAfter('/')}"

/**
 * Non-provider rows keep their order, then one row per edit follows, then provider rows not
 * edited. An edit reuses the stored id when its key matches, otherwise it builds one. Example: the
 * edit "emby/abc"=false over [lib1, mac-multi/EMBY/abc] gives [lib1, {mac-multi/EMBY/abc, false}],
 * and the edit "x1/def" becomes mac-multi/X1/def.
 */
@Throws(JSONException::class)
fun mergeTvExternalLayout(existing: JSONArray, edits: Map<String, Boolean>): JSONArray {
    val objects = existing.objects()
    // Rows without an id read as "" here, so they stay among the server rows.
    val providerRows = objects.filter { it.optString("id").startsWith("mac-multi/") }
        .associateBy { canonical(it.getString("id").removePrefix("mac-multi/")) }
    val serverRows = objects.filterNot { it.optString("id").startsWith("mac-multi/") }.toMutableList()
    edits.forEach { (key, visible) ->
        val id = providerRows[key]?.getString("id")
            ?: "mac-multi/${key.substringBefore('/').let { if (it == "hdsky") it else it.uppercase() }}/" +
            key.substringAfter('/')
        serverRows.add(JSONObject().put("id", id).put("visible", visible))
    }
    objects.filter {
        val id = it.optString("id")
        id.startsWith("mac-multi/") && canonical(id.removePrefix("mac-multi/")) !in edits
    }.let(serverRows::addAll)
    return JSONArray(serverRows)
}

class TvExternalEmby(private val portal: PortalApi) {
    /**
     * Redirects are not followed, so a redirect reply comes back as-is instead of going to another
     * host, and each call is capped at 15 seconds.
     */
    private val api = EmbyApi(OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(15, TimeUnit.SECONDS).build())

    /**
     * A non-positive owner returns an empty list without a portal call.
     */
    suspend fun accounts(owner: Long) = if (owner <= 0) emptyList() else decodeTvExternalAccounts(portal.get("/api/portal/external-emby-vault"), owner)

    /**
     * Keys are provider/item with the provider lowercased. For example, mac-multi/EMBY/abc with
     * visible false becomes "emby/abc" to false. Entries with no slash after the prefix are
     * skipped, visible defaults to true, and with duplicate keys the last one wins.
     */
    suspend fun layout(owner: Long): Map<String, Boolean> {
        if (portal.session().account.hdskyUid != owner) return emptyMap()
        val snapshot = portal.get("/api/portal/media-library-order"); if (portal.session().account.hdskyUid != owner) return emptyMap()
        return snapshot.optJSONArray("entries").objects().mapNotNull { entry ->
            val id = entry.optString("id").takeIf { it.startsWith("mac-multi/") }?.removePrefix("mac-multi/")?.takeIf { '/' in it } ?: return@mapNotNull null
            id.substringBefore('/').lowercase() + "/" + id.substringAfter('/') to entry.optBoolean("visible", true)
        }.toMap()
    }

    suspend fun saveLayout(owner: Long, edits: Map<String, Boolean>) {
        // At least one edit must be visible, so an empty map fails too.
        require(edits.values.any { it })
        // 修订冲突 (409) 时重新读取并重试，最多四次
        repeat(4) { attempt ->
            check(portal.session().account.hdskyUid == owner); val current = portal.get("/api/portal/media-library-order")
            val revision = current.getLong("revision")
            val updated = mergeTvExternalLayout(current.getJSONArray("entries"), edits)
            // The cap and the owner checks throw outside the 409 handling, so they are never
            // retried.
            require(updated.length() <= 200) { "媒体库布局超过同步上限" }
            check(portal.session().account.hdskyUid == owner)
            try {
                // A reply without ok=true throws IllegalStateException, which the catch below does
                // not handle.
                check(portal.post("/api/portal/media-library-order", JSONObject().put("revision", revision).put("entries", updated), allowCsrfRecovery = false).optBoolean("ok"))
                check(portal.session().account.hdskyUid == owner)
                return
            } catch (failure: PortalApiException) { if (failure.statusCode != 409 || attempt == 3) throw failure }
        }
    }

    /**
     * coroutineScope makes one failing request cancel the others and rethrow. Favorites are the
     * first 40 items with the IsFavorite filter.
     */
    suspend fun feed(account: TvExternalAccount): TvExternalFeed = coroutineScope {
        val session = account.session
        val resume = async { api.resumeItems(session) }; val movies = async { page(account, null, 0, 40, extra = mapOf("Filters" to "IsFavorite")).first }
        val recent = async { episodes(account, false) }; val played = async { episodes(account, true) }
        // Libraries load one after another inside this task. The first shelf has a null library,
        // the 20 newest items and no total; each library shelf gets 8 items and its total.
        val rows = async {
            val latest = async { page(account, null, 0, 20).first }
            val shelves = api.libraries(session).map { library ->
                val loaded = page(account, library, 0, 8); TvExternalShelf(account, library, loaded.first, loaded.second)
            }
            listOf(TvExternalShelf(account, null, latest.await(), null)) + shelves
        }
        val history = resume.await(); val latest = recent.await(); val finished = played.await()
        // Favorites contribute no series ids, so a favorite gets a series only if its seriesId
        // also appears in the other lists.
        val ids = (history.map { it.item } + latest.map { it.first } + finished.map { it.first }).map { it.seriesId }.filter(String::isNotBlank).distinct()
        // Ids go in batches of 40, with Limit set to the batch size, so 95 ids take requests of
        // 40, 40 and 15. Works whose series is not returned get a null series.
        val seriesById = ids.chunked(40).flatMap { chunk -> items(api.hybridRaw(session, "Users/${session.userId}/Items", mapOf("Ids" to chunk.joinToString(","), "Fields" to "ProviderIds", "Limit" to chunk.size.toString())), session) }.associateBy(EmbyMediaItem::id)
        TvExternalFeed(account, history.map { TvEmbyResume(work(account, seriesById, it.item), it) }, movies.await().map { work(account, seriesById, it) }, latest.map { TvEmbyEpisode(work(account, seriesById, it.first), it.second) }, finished.map { TvEmbyEpisode(work(account, seriesById, it.first), it.second) }, rows.await())
    }

    /**
     * Runs the same two episode queries as feed but skips the series lookup, so these works have
     * no series.
     */
    suspend fun activity(account: TvExternalAccount): Pair<List<TvEmbyEpisode>, List<TvEmbyEpisode>> = coroutineScope {
        val recent = async { episodes(account, false) }; val played = async { episodes(account, true) }
        convert(account, recent.await()) to convert(account, played.await())
    }

    suspend fun favorite(account: TvExternalAccount, item: EmbyMediaItem, value: Boolean) = api.setFavorite(account.session, item.id, value)

    suspend fun played(account: TvExternalAccount, item: EmbyMediaItem, value: Boolean) = api.setPlayed(account.session, item.id, value)

    /**
     * extra is applied last and overrides any default, library or search key. The second value is
     * the total count, or null when missing or negative.
     */
    suspend fun page(account: TvExternalAccount, library: EmbyLibrary?, offset: Int, limit: Int, query: String = "", extra: Map<String, String> = emptyMap()): Pair<List<EmbyMediaItem>, Int?> {
        val session = account.session
        val response = api.hybridRaw(session, "Users/${session.userId}/Items", mapOf("Recursive" to "true", "IncludeItemTypes" to "Movie,Series,Video", "SortBy" to "DateCreated", "SortOrder" to "Descending", "Fields" to "ProviderIds,DateCreated,Overview", "StartIndex" to offset.toString(), "Limit" to limit.toString(), "EnableTotalRecordCount" to "true").let {
            buildMap { putAll(it); library?.let { put("ParentId", it.id) }; if (query.isNotBlank()) put("SearchTerm", query); putAll(extra) }
        })
        return items(response, session) to response.optInt("TotalRecordCount", -1).takeIf { it >= 0 }
    }

    /**
     * Takes only the first 100 episodes, ordered by season and then episode number, so longer
     * series are cut off.
     */
    suspend fun episodesFor(account: TvExternalAccount, series: EmbyMediaItem) = page(account, null, 0, 100, extra = mapOf("ParentId" to series.id, "IncludeItemTypes" to "Episode", "SortBy" to "ParentIndexNumber,IndexNumber", "SortOrder" to "Ascending")).first

    private suspend fun episodes(account: TvExternalAccount, played: Boolean): List<Pair<EmbyMediaItem, Long>> {
        val session = account.session
        // Played mode sorts by DatePlayed and adds the IsPlayed filter; otherwise episodes are
        // newest created first, 60 at most.
        val response = api.hybridRaw(session, "Users/${session.userId}/Items", mapOf("Recursive" to "true", "IncludeItemTypes" to "Episode", "SortBy" to if (played) "DatePlayed" else "DateCreated", "SortOrder" to "Descending", "EnableUserData" to "true", "Fields" to "ProviderIds,DateCreated", "Limit" to "60").let { if (played) it + mapOf("Filters" to "IsPlayed") else it })
        // A missing or unparsable date, including a null that Instant.parse rejects, gives a
        // timestamp of 0.
        return response.optJSONArray("Items").objects().map { json -> api.parseEmbyMediaItem(json, session) to runCatching { Instant.parse(if (played) json.optJSONObject("UserData")?.optString("LastPlayedDate") else json.optString("DateCreated")).toEpochMilli() }.getOrDefault(0L) }
    }

    private fun items(root: JSONObject, session: EmbySession) = root.optJSONArray("Items").objects().map { api.parseEmbyMediaItem(it, session) }

    private fun convert(account: TvExternalAccount, list: List<Pair<EmbyMediaItem, Long>>) = list.map { TvEmbyEpisode(TvEmbyWork(account.origin, it.first), it.second) }

    /**
     * Attaches the series found by seriesId, or null when the lookup has none.
     */
    private fun work(account: TvExternalAccount, seriesById: Map<String, EmbyMediaItem>, item: EmbyMediaItem) = TvEmbyWork(account.origin, item, seriesById[item.seriesId])
}

/*
 * Keeps a per-session snapshot of a public catalog summary and serves library sections, details,
 * resume bindings and flags from it, falling back to a portal sync endpoint. `load` must run
 * first: it resets all state, verifies the scope, opens the local directory database and picks the
 * snapshot from the cache file or the bundled seed. `refresh` then trades short-lived summary
 * tokens for either an unchanged summary or changed entries fetched in pages. It validates the
 * result through `sections` and commits it atomically before swapping the snapshot and token.
 * Every later call rechecks that the same session still owns the repository. A 401 or 403 from the
 * portal clears the stored scope and reports the session through `invalidated`.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.data.directory.TvDirectoryCodec
import de.brasatra.hdsky.data.directory.TvDirectoryDatabase
import de.brasatra.hdsky.data.directory.TvDirectoryMapper
import de.brasatra.hdsky.data.directory.openTvPublicDirectory
import de.brasatra.hdsky.data.directory.TvDirectoryPublicBody
import de.brasatra.hdsky.data.directory.TvDirectorySyncCoordinator
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * The owner, scope, token and snapshot fields form one session state that `cancel` clears
 * together. Each network step rechecks `owner`, so a session replaced mid-call fails with an
 * IllegalStateException from `check`.
 */
class TvHybridRepository(
    context: Context,
    internal val api: EmbyApi,
    internal val invalidated: (EmbySession) -> Unit = {},
) {
    private val app = context.applicationContext
    private val portal = PortalApi(app)
    internal val scopeStore = TvHybridScopeStore(app)
    private val refreshMutex = Mutex()
    // Set only by `load`, after the scope has been verified or restored from the store.
    internal var owner: EmbySession? = null
    private var scope: TvHybridScope? = null
    // A blank token, or the passing of `tokenUntil`, makes callers run `refresh` before they use
    // it.
    private var token = ""
    // Epoch millis, set to 270 000 ms (4.5 minutes) after each successful refresh.
    private var tokenUntil = 0L
    // Opened per session and scope in `load`; the previous database is closed first.
    private var directory: TvDirectoryDatabase? = null
    // True after a completed sync, or when the database opened by `load` already reports a
    // version.
    var directoryInstalled = false
        private set
    var directoryProgress: (String, Int, Int) -> Unit = { _, _, _ -> }
    // Stays null until both `owner` and `scope` are set.
    val publicCacheKey: String?
        get() = owner?.let { session -> scope?.let { tvPublicCacheIdentity(session, it) } }

    // Refreshes first when the token is missing or stale, then pins the scope it saw. A token
    // refresh during the sync then fails its check if the scope has changed meanwhile.
    suspend fun syncDirectory(session: EmbySession) = withContext(Dispatchers.IO) {
        if (!active(session)) return@withContext
        if (token.isBlank() || System.currentTimeMillis() >= tokenUntil) refresh(session)
        val verifiedScope = checkNotNull(scope)
        // An expired summary token (410) is refreshed once before the sync is retried.
        for (attempt in 0 until 2) {
            try {
                // Progress is forwarded only while the session still owns the repository. The
                // token callback refreshes and returns the new token, and portal requests go
                // through `exchange`.
                TvDirectorySyncCoordinator(
                    app,
                    { state, workDone, workTotal ->
                        if (owner == session) directoryProgress(state, workDone, workTotal)
                    },
                    {
                        refresh(session)
                        check(scope == verifiedScope)
                        token
                    },
                    { body: JSONObject -> exchange(session, body) },
                ).sync(
                    token,
                    verifiedScope,
                    checkNotNull(directory),
                )
                break
            } catch (exception: PortalApiException) {
                // Any other status, or a second 410, propagates and leaves `directoryInstalled` as
                // it was.
                if (exception.statusCode != 410 || attempt == 1) throw exception
                refresh(session)
            }
        }
        directoryInstalled = true
    }


    /** Installing syncs the public directory for the loaded session; uninstalling stops its use. */
    suspend fun setDirectoryInstalled(value: Boolean) {
        if (value) syncDirectory(checkNotNull(owner)) else directoryInstalled = false
    }

    /** The listener hears the sync phase, whether work is still open, the work done and the work in all. */
    @JvmName("listenDirectoryProgress")
    fun setDirectoryProgress(listener: (String, Boolean, Int, Int) -> Unit) {
        // Example: done 3 of total 10 calls `listener(phase, true, 3, 10)`, and done 10 of 10
        // passes false.
        directoryProgress = { phase, done, total -> listener(phase, done < total, done, total) }
    }

    /** A summary read from the cache under the public cache key, as a root for sections. */
    fun cachedItems(saved: JSONObject, key: String): JSONObject {
        // Returns the object unchanged. The check rejects a key that differs from the current
        // owner and scope, including any key when no session is loaded.
        check(key == publicCacheKey)
        return saved
    }

    // Empty when there is no snapshot or it has no version field.
    val summaryVersion: String get() = snapshot?.optString("version").orEmpty()

    private var snapshot: JSONObject? = null
    // Copied from the summary's `updating` flag after each successful refresh.
    var updating = false
        private set

    // Encodes the SHA-256 digest of the string's UTF-8 bytes as 64 lowercase hex characters.
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    // A session whose `load` found no cached or seed summary is not active, even though it owns
    // the repository.
    fun active(session: EmbySession) = owner == session && scope != null && snapshot != null

    // `tokenUntil`, `directory` and `directoryInstalled` are left as they are; the blank token
    // alone forces the next refresh.
    fun cancel() {
        owner = null
        scope = null
        snapshot = null
        token = ""
    }

    suspend fun load(session: EmbySession): JSONObject? = withContext(Dispatchers.IO) {
        // Cleared first so that a failed or cancelled load leaves no stale owner behind.
        cancel()
        val verified = try {
            // A null result from the loader drops the stored scope, notifies the caller and makes
            // `load` return null.
            coroutineScope { VerifiedScopeLoader(session, this@TvHybridRepository)(this) }?.also { scopeStore.save(session, it) }
                ?: run {
                    scopeStore.invalidate(session)
                    invalidated(session)
                    null
                }
        } catch (cause: CancellationException) {
            // Rethrown before the generic catch so that coroutine cancellation is not handled as a
            // load failure.
            throw cause
        } catch (cause: Exception) {
            if (cause is UnknownHostException || cause is ConnectException || cause is SocketTimeoutException) {
                // Only host, connect and timeout failures fall back to the stored scope; without
                // one the original error is rethrown.
                scopeStore.load(session) ?: throw cause
            } else {
                scopeStore.invalidate(session)
                invalidated(session)
                throw cause
            }
        } ?: return@withContext null
        owner = session
        scope = verified
        directory?.close()
        // Captured so that opening the database can stop once this coroutine is cancelled.
        val context = coroutineContext
        directory = openTvPublicDirectory(app, session, verified) { context.ensureActive() }
        directoryInstalled = directory?.version() != null
        val file = file(session, verified)
        if (!file.baseFile.exists()) migrateTvSummary(app, session, verified, file)
        // An unreadable cache, or one the scope does not permit, counts as absent.
        val cached = runCatching { file.openRead().bufferedReader().use(TvHybridJson::read) }
            .getOrNull()
            ?.takeIf(verified::permits)
        // The bundled seed is read only when no permitted cache file exists; the newer
        // updatedAt wins.
        val seed = if (cached == null) {
            runCatching { app.assets.open("MobileCatalogSeed.json").bufferedReader().use(TvHybridJson::read) }
                .getOrNull()
                ?.takeIf(verified::permits)
        } else {
            null
        }
        // Stays null when neither source exists, which keeps `active` false for this session.
        snapshot = listOfNotNull(cached, seed).maxByOrNull { it.optLong("updatedAt") }
        snapshot
    }

    suspend fun refresh(session: EmbySession): JSONObject = withContext(Dispatchers.IO) {
        // Concurrent refreshes would race on `token`, `tokenUntil`, and `snapshot`.
        refreshMutex.withLock {
        check(owner == session)
        val verified = checkNotNull(scope)
        portal.session()
        // With no snapshot, an empty entry list and an empty version serve as the base for the
        // summary request.
        val current = snapshot ?: JSONObject().put("entries", JSONArray()).put("version", "")
        val version = current.optString("version")
        val summary = exchange(
            session,
            JSONObject().put("phase", "summary")
                .put("serverUrl", session.serverUrl)
                .put("userId", session.userId)
                .put("accessToken", session.accessToken)
                .put("version", version)
        )
        // The snapshot and cache file stay untouched, so local data remains usable.
        if (!summary.optBoolean("available")) {
            throw IOException("公共目录暂不可用，已保留本机资料")
        }
        // A summary outside the verified scope ends the session completely, like a 401 or 403 in
        // `exchange`.
        if (!verified.permits(summary)) {
            scopeStore.invalidate(session)
            cancel()
            invalidated(session)
            throw TvHybridUnavailable()
        }
        val nextToken = summary.getString("summaryToken")
        if (summary.optBoolean("notModified")) {
            currentCoroutineContext().ensureActive()
            check(owner == session)
            // Called only for its validation; any malformed entry throws here, before the cache
            // file is touched.
            sections(session, current)
            val commit = file(session, verified).startWrite()
            try {
                TvHybridJson.write(commit.bufferedWriter(), current)
                file(session, verified).finishWrite(commit)
            } catch (cause: Throwable) {
                // Rolls back the partial write so the previous cache file survives.
                file(session, verified).failWrite(commit)
                throw cause
            }
            snapshot = current
            updating = summary.optBoolean("updating")
            token = nextToken
            tokenUntil = System.currentTimeMillis() + 270_000
            return@withContext current
        }
        val merged = TvHybridDelta(current, summary)
        // Changed ids are fetched 50 per request; for example, 120 ids take three requests of 50,
        // 50 and 20, each checking cancellation and ownership first.
        merged.getChanged().chunked(50).forEach { ids ->
            currentCoroutineContext().ensureActive()
            check(owner == session)
            merged.append(exchange(session, JSONObject()
                .put("phase", "summary-page")
                .put("summaryToken", nextToken)
                .put("ids", JSONArray(ids))), ids)
        }
        val finished = merged.finish()
        // State is committed only after the whole merge has finished, so a cancelled refresh keeps
        // the old snapshot, file and token.
        currentCoroutineContext().ensureActive()
        check(owner == session)
        sections(session, finished)
        val commit = file(session, verified).startWrite()
        try {
            TvHybridJson.write(commit.bufferedWriter(), finished)
            file(session, verified).finishWrite(commit)
        } catch (cause: Throwable) {
            file(session, verified).failWrite(commit)
            throw cause
        }
        snapshot = finished
        updating = summary.optBoolean("updating")
        token = nextToken
        tokenUntil = System.currentTimeMillis() + 270_000
        finished
        }
    }

    suspend fun details(
        session: EmbySession,
        itemId: String,
        season: Int? = null,
        page: Int = 0,
        episode: Int? = null
    ): TvHybridDetails? = withContext(Dispatchers.IO) {
        // Inactive sessions get null rather than an exception.
        if (!active(session)) return@withContext null
        require(page >= 0)
        val verified = checkNotNull(scope)
        // `itemId` may match either an entry's id or its workKey.
        val entry = objects(snapshot?.optJSONArray("entries")).firstOrNull {
            it.optString("id") == itemId
                || it.optString("workKey") == itemId
        }
        val identity = entry?.optJSONObject("directory")
        val work = identity?.optString("workID").orEmpty()
        val contentVersion = identity?.optString("contentVersion").orEmpty()
        val context = coroutineContext
        val localPage = directory?.page(itemId, season, page, episode) { context.ensureActive() }
        // A local page is used when the snapshot gives no content version or the page's version
        // matches it.
        if (localPage != null &&
            (contentVersion.isBlank() || localPage.optString("contentVersion") == contentVersion)) {
            check(owner == session)
            return@withContext api.hybridDetails(localPage, session)
        }
        // Second source: a directory payload whose hash matches the snapshot's content version.
        localDetail(session, itemId)?.let { payload ->
            val detailPage = tvDirectoryDetailPage(payload, contentVersion, season, page, episode)
            check(owner == session)
            return@withContext api.hybridDetails(detailPage, session)
        }
        // Third source: per-page cache keyed by work, content version, season, page and episode.
        val paged = TvDirectoryPageCache(app, session, verified)
        val key = TvDirectoryPageCache.Key(
            work,
            contentVersion,
            season,
            page,
            episode
        )
        paged.read(key)?.let {
            check(owner == session)
            return@withContext api.hybridDetails(it, session)
        }

        if (token.isBlank() || System.currentTimeMillis() >= tokenUntil) refresh(session)
        // Built as a function so the retry after a 410 reads the refreshed token; a null season or
        // episode is sent as -1.
        fun request(): JSONObject = JSONObject()
            .put("phase", "summary-detail").put("summaryToken", token).put("itemId", itemId)
            .put("contentVersion", contentVersion).put("paged", true)
            .put("season", season ?: -1).put("page", page)
            .put("episode", episode ?: -1)
        val payload = try {
            exchange(session, request())
        } catch (exception: PortalApiException) {
            // Only a 410 (expired token) is retried, and only once, after a refresh.
            if (exception.statusCode != 410) throw exception
            refresh(session)
            exchange(session, request())
        }
        // The scope is rechecked because the refresh above can end the session.
        check(owner == session && scope == verified)
        if (contentVersion.isNotBlank() && payload.optString("contentVersion") != contentVersion) {
            throw IllegalArgumentException("作品版本变化，请刷新目录后重试")
        }
        TvDirectoryPublicBody.requirePublic(payload)
        val result = api.hybridDetails(payload, session)
        // Only pages with a known work and content version are cached.
        if (work.isNotBlank() && contentVersion.isNotBlank()) {
            // Failures to save the page are ignored; the fetched result is still returned.
            runCatching { paged.save(key, payload) }
        }
        result
    }

    // Returns the stored payload only when its raw bytes hash to the snapshot's content version
    // for the same work; otherwise null.
    internal fun localDetail(session: EmbySession, itemId: String): JSONObject? {
        if (!active(session)) return null
        val database = directory ?: return null
        val bytes = database.lookup(itemId) ?: return null
        val payload = JSONObject(bytes.toString(Charsets.UTF_8))
        val work = payload.optJSONObject("directory")?.optString("id").orEmpty()
        val entry = objects(snapshot?.optJSONArray("entries"))
            .firstOrNull { it.optJSONObject("directory")?.optString("workID") == work }
        val contentVersion = entry?.optJSONObject("directory")?.optString("contentVersion").orEmpty()
        return payload.takeIf { contentVersion.isNotBlank() && TvDirectoryCodec.hash(bytes) == contentVersion }
    }

    internal suspend fun exchange(session: EmbySession, body: JSONObject): JSONObject {
        // Up to three attempts. IOExceptions, 429s and 5xx responses are retried after 1 s and
        // then 3 s, so the third failure is thrown after about 4 s. A 401 or 403 ends the session
        // without a retry.
        check(owner == session)
        repeat(3) { attempt ->
            currentCoroutineContext().ensureActive()
            check(owner == session)
            try {
                return portal.post("/api/portal/emby/catalog-sync", body)
            } catch (exception: Exception) {
                if (exception is PortalApiException && (exception.statusCode == 401 || exception.statusCode == 403)) {
                    scopeStore.invalidate(session)
                    cancel()
                    invalidated(session)
                    throw TvHybridUnavailable()
                }
                val transient = exception is IOException
                    || (exception as? PortalApiException)?.statusCode == 429
                    || (exception as? PortalApiException)?.statusCode in 500..599
                if (!transient || attempt == 2) throw exception
                delay(if (attempt == 0) 1_000L else 3_000L)
            }
        }
        throw IllegalStateException("Unreachable retry state")
    }

    suspend fun bindResume(
        session: EmbySession,
        entries: List<EmbyHistoryEntry>,
    ): List<EmbyHistoryEntry> = withContext(Dispatchers.IO) {
        // Inactive sessions get their entries back unchanged.
        if (!active(session)) return@withContext entries
        // Keyed by the directory workID; entries without one share a null key, and later entries
        // win on duplicates.
        val lookup = objects(checkNotNull(snapshot).getJSONArray("entries")).associateBy {
            it.optJSONObject("directory")?.optString("workID")
        }
        entries.map { entry ->
            currentCoroutineContext().ensureActive()
            check(owner == session)
            // History items that the directory cannot map to a work in the snapshot are returned
            // unchanged.
            val mobile = directory?.workFor(entry.item.id)?.let { lookup[it] } ?: return@map entry
            val item = TvDirectoryMapper.apply(
                api.parseEmbyMediaItem(mobile.getJSONObject("item"), session),
                mobile.optJSONObject("directory"),
                mobile.getJSONObject("item").optJSONObject("CatalogArtwork"),
                api,
                session,
            )
            val payload = directory?.page(entry.item.id, null, 0, null)
                ?: localDetail(session, entry.item.id)
            // The season index comes from the first season listing this item as an episode;
            // without one the item keeps its own index.
            val season = objects(payload?.optJSONArray("seasons"))
                .firstOrNull { season ->
                    objects(season.optJSONArray("episodes")).any { it.optString("Id") == entry.item.id }
                }
            // An episode keeps its own name and takes the work's name as `seriesName`; other types
            // take the work's name directly.
            entry.copy(item = entry.item.copy(
                name = if (entry.item.type.equals("Episode", true)) entry.item.name else item.name,
                parentIndexNumber = season?.optInt("indexNumber") ?: entry.item.parentIndexNumber,
                seriesName = if (entry.item.type.equals("Episode", true)) item.name else entry.item.seriesName,
                posterUrl = item.posterUrl,
                backdropUrl = item.backdropUrl,
                landscapeUrls = item.landscapeUrls,
                catalogWorkKey = item.catalogWorkKey,
                directoryKind = item.directoryKind,
                directoryPosterPreferred = item.directoryPosterPreferred,
            ))
        }
    }

    suspend fun flags(
        session: EmbySession,
        ids: List<String>,
    ): Map<String, JSONObject> = withContext(Dispatchers.IO) {
        // Ids not found in the snapshot are absent from the map, and repeated ids yield a single
        // key.
        if (!active(session)) return@withContext emptyMap()
        val wanted = ids.toSet()
        objects(checkNotNull(snapshot).getJSONArray("entries"))
            .filter { it.optString("id") in wanted }
            .associateBy { it.getString("id") }
    }

    // Validates the root while grouping it: at most 20000 entries, unique ids, a known library, a
    // non-blank workKey, an item Id equal to the entry id and no UserData. Any violation throws
    // IllegalArgumentException, which `refresh` relies on before committing.
    fun sections(session: EmbySession, root: JSONObject): List<EmbyLibrarySection> {
        check(owner == session)
        val verified = checkNotNull(scope)
        check(verified.permits(root))
        val libraries = objects(root.getJSONArray("libraries")).map {
            EmbyLibrary(it.getString("id"), it.optString("name"), it.optString("collectionType"))
        }
        val librariesById = libraries.associateBy { it.id }
        val entries = root.getJSONArray("entries")
        require(entries.length() <= 20000)
        val grouped = mutableMapOf<String, MutableList<EmbyMediaItem>>()
        val membership = HashSet<String>()
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            val itemId = entry.getString("id")
            val directory = entry.optJSONObject("directory")
            // `displayLibraryID` is used only when it names a listed library; otherwise the
            // entry's `libraryID` applies.
            val libraryId = directory?.optString("displayLibraryID")?.takeIf { it in librariesById }
                ?: entry.getString("libraryID")
            require(membership.add(itemId) && libraryId in librariesById)
            val workKey = entry.getString("workKey")
            require(workKey.isNotBlank())
            val payload = entry.getJSONObject("item")
            require(payload.optString("Id") == itemId && !payload.has("UserData"))
            val seasons = entry.optJSONArray("seasonNumbers") ?: JSONArray()
            val item = TvDirectoryMapper.apply(
                api.parseEmbyMediaItem(payload, session),
                entry.optJSONObject("directory"),
                payload.optJSONObject("CatalogArtwork"),
                api,
                session,
            ).copy(
                isFavorite = false,
                catalogWorkKey = entry.optJSONObject("directory")?.optString("workID")?.ifBlank { null }
                    ?: entry.getString("workKey"),
                catalogSeasonNumbers = (entry.optJSONObject("directory")?.optJSONArray("seasonNumbers") ?: seasons)
                    .let { array -> (0 until array.length()).map(array::optInt) }
                    .filter { it >= 0 }.distinct().sorted(),
                versionLibraryName = librariesById.getValue(libraryId).name,
            )
            grouped.getOrPut(libraryId) { mutableListOf() } += item
        }
        // Sections follow the root's library order, and libraries without entries get an empty
        // list.
        return libraries.map { EmbyLibrarySection(it, grouped[it.id].orEmpty()) }
    }

    // The cache identity in the name gives each session and scope its own file.
    private fun file(session: EmbySession, scope: TvHybridScope): AtomicFile =
        AtomicFile(File(app.filesDir, "tv-summary-v2-${tvPublicCacheIdentity(session, scope)}.json"))
}

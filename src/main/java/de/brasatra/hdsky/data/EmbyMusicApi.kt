/*
 * Loads music data from an Emby server for a player UI: home shelves, browse sections, the
 * contents of albums, artists, genres and playlists, favorites, playlist edits, item details and
 * lyrics. Each public suspend method moves to the IO dispatcher. It builds a URL with the shared
 * client's endpoint and addQuery, sends it with request, and turns the JSON reply into
 * EmbyMediaItem values through parseItems and parseItem. Many list queries go through
 * fetchAcrossParents, which runs fetchItems once per library id, merges the results by id, and
 * retries once without a parent when nothing came back. The only state is the single http client;
 * the session supplies the user id and token for every call.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicLyrics
import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class EmbyMusicApi {
    /**
     * One client instance is shared by every request this class makes.
     */
    private val http = EmbyMusicHttpClient()

    /**
     * Finds the music libraries, then fetches the newest audio and the recently played audio
     * across them. Each fetch that throws EmbyApiException becomes an empty list instead of
     * failing the whole home load. Both shelves are capped at MAX_HOME_ITEMS (20).
     */
    suspend fun loadHome(
        session: EmbySession,
        libraries: List<EmbyLibrary>,
        fallbackRecent: List<EmbyMediaItem>
    ): EmbyMusicHome = withContext(Dispatchers.IO) {
        val musicLibraries = discoverMusicLibraries(session, libraries)
        // A single empty id means "no parent". fetchItems omits ParentId for blank ids, so the
        // query then covers the user's whole library.
        val parentIds = musicLibraries.map { it.id }.ifEmpty { listOf("") }
        val newAlbums = try {
            fetchAcrossParents(session, parentIds, sortBy = "DateCreated")
        } catch (e: EmbyApiException) {
            emptyList<EmbyMediaItem>()
        }
        // The ifEmpty fallback runs both when the request failed and when the server had no played
        // items. Only Audio-typed entries of fallbackRecent are kept.
        val recentAlbums = (try {
            fetchAcrossParents(session, parentIds, sortBy = "DatePlayed", playedOnly = true)
        } catch (e: EmbyApiException) {
            emptyList<EmbyMediaItem>()
        }).ifEmpty {
            fallbackRecent.filter(::isAudio)
        }
        EmbyMusicHome(
            libraries = musicLibraries,
            recentItems = recentAlbums.take(MAX_HOME_ITEMS),
            updatedItems = newAlbums.take(MAX_HOME_ITEMS)
        )
    }

    /**
     * The token and user id travel in the query string as api_key and UserId, so a player can open
     * the URL without adding headers. Static=true is always set.
     */
    fun streamUrl(session: EmbySession, item: EmbyMediaItem): String {
        val audio = http.endpoint(session, "Audio/${item.id}/stream")
        return http.addQuery(
            audio,
            mapOf(
                "Static" to "true",
                "UserId" to session.userId,
                "api_key" to session.accessToken
            )
        )
    }

    /**
     * Lists only the direct children of parentId (non-recursive) across the broad browse type
     * list, sorted by name ascending, at most 500.
     */
    suspend fun libraryItems(session: EmbySession, parentId: String): List<EmbyMediaItem> =
        withContext(Dispatchers.IO) {
            fetchItems(
                session,
                parentId,
                sortBy = "SortName",
                playedOnly = false,
                includeItemTypes = MUSIC_BROWSE_TYPES,
                recursive = false,
                limit = MAX_LIBRARY_ITEMS
            )
        }

    /**
     * Maps a section to one query. The query text is used only by SEARCH. Unlike loadHome, the
     * libraries are used exactly as passed, with no discovery probe.
     */
    suspend fun sectionItems(
        session: EmbySession,
        libraries: List<EmbyLibrary>,
        section: EmbyMusicSection,
        query: String = ""
    ): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        val parents = libraries.map { it.id }.ifEmpty { listOf("") }
        when (section) {
            EmbyMusicSection.SONGS -> fetchAcrossParents(
                session, parents, sortBy = "SortName", limit = MAX_LIBRARY_ITEMS
            )
            EmbyMusicSection.ALBUMS -> fetchAcrossParents(
                session, parents, sortBy = "SortName", includeItemTypes = "MusicAlbum", limit = MAX_LIBRARY_ITEMS
            )
            EmbyMusicSection.ARTISTS -> fetchAcrossParents(
                session, parents, sortBy = "SortName", includeItemTypes = "MusicArtist", limit = MAX_LIBRARY_ITEMS
            )
            // Genres are not fetched as server objects; they are collected from song metadata by
            // fetchGenres.
            EmbyMusicSection.GENRES -> fetchGenres(session, parents)
            // Playlists ignore the libraries and are searched recursively from the top with no
            // ParentId.
            EmbyMusicSection.PLAYLISTS -> fetchItems(session, "", "SortName", false, "Playlist", true, MAX_LIBRARY_ITEMS)
            EmbyMusicSection.FAVORITES -> fetchAcrossParents(
                session,
                parents,
                sortBy = "SortName",
                includeItemTypes = "Audio,MusicAlbum,MusicArtist,MusicVideo,Video,Folder,CollectionFolder,Channel,Playlist",
                limit = MAX_LIBRARY_ITEMS,
                favoritesOnly = true
            )
            EmbyMusicSection.HISTORY -> fetchAcrossParents(
                session, parents, sortBy = "DatePlayed", playedOnly = true, limit = MAX_LIBRARY_ITEMS
            )
            // Downloads are not served by this class; this section always yields an empty list.
            EmbyMusicSection.DOWNLOADS -> emptyList()
            EmbyMusicSection.SEARCH -> searchItems(session, parents, query)
        }
    }

    suspend fun itemChildren(
        session: EmbySession,
        libraries: List<EmbyLibrary>,
        item: EmbyMediaItem
    ): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        val parents = libraries.map { it.id }.ifEmpty { listOf("") }
        when {
            // Type checks ignore case. Album tracks are the album's direct children, ordered by
            // IndexNumber ascending.
            item.type.equals("MusicAlbum", true) -> fetchItems(
                session, item.id, sortBy = "IndexNumber", playedOnly = false, recursive = false, limit = MAX_LIBRARY_ITEMS
            )
            // Artist items are all audio with this ArtistIds value, ordered by album, then disc,
            // then track number, then name.
            item.type.equals("MusicArtist", true) -> fetchAcrossParents(
                session,
                parents,
                sortBy = "Album,ParentIndexNumber,IndexNumber,SortName",
                recursive = true,
                limit = MAX_LIBRARY_ITEMS,
                artistId = item.id
            )
            // Genres filter by name, not by item id. The ids that fetchGenres creates ("genre:…")
            // are local and never sent to the server.
            item.type.equals("Genre", true) -> fetchAcrossParents(
                session,
                parents,
                sortBy = "Album,IndexNumber,SortName",
                limit = MAX_LIBRARY_ITEMS,
                genre = item.name
            )
            item.type.equals("Playlist", true) -> playlistItems(session, item.id)
            else -> emptyList()
        }
    }

    /**
     * Uses the playlist's own items endpoint. parseItems drops entries without an Id.
     */
    suspend fun playlistItems(session: EmbySession, playlistId: String): List<EmbyMediaItem> =
        withContext(Dispatchers.IO) {
            val url = http.endpoint(session, "Playlists/$playlistId/Items")
            val requested = http.addQuery(
                url,
                mapOf(
                    "UserId" to session.userId,
                    "Fields" to MUSIC_FIELDS,
                    "Limit" to MAX_LIBRARY_ITEMS.toString()
                )
            )
            parseItems(http.request(requested, session), session)
        }

    /**
     * Adding sends a POST with an empty JSON body; removing sends a DELETE with no body. The reply
     * of http.request is returned unchanged.
     */
    suspend fun setFavorite(session: EmbySession, itemId: String, favorite: Boolean) =
        withContext(Dispatchers.IO) {
            http.request(
                http.endpoint(session, "Users/${session.userId}/FavoriteItems/$itemId"),
                session,
                method = if (favorite) "POST" else "DELETE",
                body = if (favorite) JSONObject() else null
            )
        }

    /**
     * The name is trimmed before sending. The result is the reply's Id, or an empty string when
     * the reply has no Id field.
     */
    suspend fun createPlaylist(session: EmbySession, name: String): String =
        withContext(Dispatchers.IO) {
            val response = http.request(
                http.endpoint(session, "Playlists"),
                session,
                method = "POST",
                body = JSONObject()
                    .put("Name", name.trim())
                    .put("UserId", session.userId)
                    .put("MediaType", "Audio")
                    .put("IsPublic", false)
            )
            response.optString("Id")
        }

    suspend fun addToPlaylist(session: EmbySession, playlistId: String, itemIds: List<String>) {
        withContext(Dispatchers.IO) {
            // An empty id list returns before any request is made.
            if (itemIds.isEmpty()) return@withContext
            // All ids go in a single comma-joined Ids parameter. For example, ["a","b"] becomes
            // Ids=a,b.
            val url = http.addQuery(
                http.endpoint(session, "Playlists/$playlistId/Items"),
                mapOf("UserId" to session.userId, "Ids" to itemIds.joinToString(","))
            )
            http.request(url, session, method = "POST", body = JSONObject())
        }
    }

    suspend fun itemDetails(session: EmbySession, itemId: String): EmbyMediaItem =
        withContext(Dispatchers.IO) {
            val requestUrl = http.addQuery(
                http.endpoint(session, "Users/${session.userId}/Items/$itemId"),
                mapOf("Fields" to MUSIC_FIELDS)
            )
            // The reply is one item object, so it goes straight to parseItem instead of
            // parseItems.
            parseItem(http.request(requestUrl, session), session)
        }

    suspend fun lyrics(session: EmbySession, itemId: String): EmbyMusicLyrics =
        withContext(Dispatchers.IO) {
            // Failures never escape as exceptions. Any non-cancellation error becomes an
            // EmbyMusicLyrics that carries only an error text. An empty lyric list also gets an
            // error text.
            try {
                val url = http.addQuery(
                    http.endpoint(session, "Audio/$itemId/Lyrics"),
                    mapOf("UserId" to session.userId, "api_key" to session.accessToken)
                )
                val response = http.request(url, session)
                val lines = parseEmbyLyrics(response)
                EmbyMusicLyrics(
                    lines = lines,
                    error = if (lines.isEmpty()) "Emby 未返回歌词" else null
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine stops instead of being
                // reported as a lyrics error.
                throw error
            } catch (error: Throwable) {
                EmbyMusicLyrics(error = "歌词暂不可用：${error.message ?: "Emby 未提供歌词"}")
            }
        }

    /**
     * Libraries that isEmbyMusicLibrary accepts are kept without a request. Every other library
     * costs one probe asking for a single recursive Audio item. Any failure of that probe counts
     * as "no audio". The name matches come first, and duplicate ids keep their first entry.
     */
    private fun discoverMusicLibraries(
        session: EmbySession,
        libraries: List<EmbyLibrary>
    ): List<EmbyLibrary> {
        val namedMusic = libraries.filter(::isEmbyMusicLibrary)
        // Other libraries count as music when they contain at least one audio item.
        val contentProbes = libraries
            .filterNot(::isEmbyMusicLibrary)
            .filter { library ->
                runCatching {
                    fetchItems(session, library.id, "DateCreated", false, "Audio", true, 1)
                }.getOrDefault(emptyList()).isNotEmpty()
            }
        return (namedMusic + contentProbes).distinctBy { it.id }
    }

    private fun fetchAcrossParents(
        session: EmbySession,
        parentIds: List<String>,
        sortBy: String,
        playedOnly: Boolean = false,
        includeItemTypes: String = "Audio",
        recursive: Boolean = true,
        limit: Int = MAX_HOME_ITEMS,
        favoritesOnly: Boolean = false,
        artistId: String = "",
        genre: String = "",
        searchTerm: String = ""
    ): List<EmbyMediaItem> {
        // Each parent is queried with the full limit, so the merged list can exceed it. For
        // example, two libraries with limit 20 give up to 40 items. Results keep per-parent order
        // and are not re-sorted. When an id repeats, its first occurrence wins.
        val merged = parentIds
            .flatMap { parentId ->
                try {
                    fetchItems(
                        session,
                        parentId,
                        sortBy,
                        playedOnly,
                        includeItemTypes,
                        recursive,
                        limit,
                        favoritesOnly,
                        artistId,
                        genre,
                        searchTerm
                    )
                } catch (e: EmbyApiException) {
                    emptyList<EmbyMediaItem>()
                }
            }
            .distinctBy { it.id }
        // When every parent returned nothing or failed, one retry runs without ParentId. The retry
        // is skipped when the only parent was already "", since it would repeat the same query.
        if (merged.isNotEmpty() || parentIds == listOf("")) return merged
        // Unlike the per-parent calls, this retry is not wrapped in a catch, so its
        // EmbyApiException reaches the caller.
        return fetchItems(
            session,
            "",
            sortBy,
            playedOnly,
            includeItemTypes,
            recursive,
            limit,
            favoritesOnly,
            artistId,
            genre,
            searchTerm
        )
    }

    private fun fetchItems(
        session: EmbySession,
        parentId: String,
        sortBy: String,
        playedOnly: Boolean,
        includeItemTypes: String = "Audio",
        recursive: Boolean = true,
        limit: Int = MAX_HOME_ITEMS,
        favoritesOnly: Boolean = false,
        artistId: String = "",
        genre: String = "",
        searchTerm: String = ""
    ): List<EmbyMediaItem> {
        // Optional filters are added only when set, so blank or false values never appear in the
        // URL.
        val query = buildMap {
            put("Recursive", recursive.toString())
            put("IncludeItemTypes", includeItemTypes)
            // SortBy also decides SortOrder below. For example, "DatePlayed" gives Descending,
            // while "Album,ParentIndexNumber,IndexNumber,SortName" starts with "Album" and gives
            // Ascending.
            put("SortBy", sortBy)
            // Date sorts run newest first; every other SortBy value sorts ascending.
            put("SortOrder", if (sortBy.startsWith("Date")) "Descending" else "Ascending")
            put("Fields", MUSIC_FIELDS)
            put("Limit", limit.toString())
            if (parentId.isNotBlank()) put("ParentId", parentId)
            if (playedOnly) put("IsPlayed", "true")
            if (favoritesOnly) put("IsFavorite", "true")
            if (artistId.isNotBlank()) put("ArtistIds", artistId)
            if (genre.isNotBlank()) put("Genres", genre)
            if (searchTerm.isNotBlank()) put("SearchTerm", searchTerm)
        }
        val requestUrl = http.addQuery(
            http.endpoint(session, "Users/${session.userId}/Items"),
            query
        )
        return parseItems(
            http.request(requestUrl, session),
            session
        )
    }

    /**
     * A reply without an Items array gives an empty list. Entries that are not JSON objects are
     * skipped, and parsed items with a blank Id are dropped.
     */
    private fun parseItems(root: JSONObject, session: EmbySession): List<EmbyMediaItem> {
        val array = root.optJSONArray("Items") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)?.let { parseItem(it, session) } ?: continue
                if (item.id.isNotBlank()) add(item)
            }
        }
    }

    /**
     * Missing fields get defaults: name "未命名音频", type "Audio", numbers 0, strings "". albumArtist
     * falls back to the first artist when blank. A missing UserData means not favorite and not
     * played.
     */
    private fun parseItem(item: JSONObject, session: EmbySession): EmbyMediaItem {
        val imageTags = item.optJSONObject("ImageTags")
        // PrimaryImageTag is used when present, otherwise ImageTags.Primary, otherwise an empty
        // tag.
        val imageTag = item.optString("PrimaryImageTag", imageTags?.optString("Primary").orEmpty())
        // The plain Artists string array is preferred. Only when it yields no non-blank names are
        // the Name fields of ArtistItems used.
        val artists = item.optJSONArray("Artists").strings()
            .ifEmpty { item.optJSONArray("ArtistItems").namedStrings() }
        return EmbyMediaItem(
            id = item.optString("Id"),
            name = item.optString("Name", "未命名音频"),
            type = item.optString("Type", "Audio"),
            year = item.optInt("ProductionYear", 0),
            runtimeTicks = item.optLong("RunTimeTicks", 0),
            container = item.optString(
                "Container",
                item.optJSONArray("MediaSources")?.optJSONObject(0)
                    ?.optString("Container")
                    .orEmpty()
            ),
            sortName = item.optString("SortName", item.optString("Name")),
            overview = item.optString("Overview"),
            dateCreated = item.optString("DateCreated"),
            premiereDate = item.optString("PremiereDate"),
            posterUrl = imageUrl(session, item.optString("Id"), imageTag),
            imageTag = imageTag,
            album = item.optString("Album"),
            albumArtist = item.optString("AlbumArtist").ifBlank { artists.firstOrNull().orEmpty() },
            artists = artists,
            indexNumber = item.optInt("IndexNumber", 0),
            parentIndexNumber = item.optInt("ParentIndexNumber", 0),
            genres = item.optJSONArray("Genres").strings(),
            path = item.optString("Path"),
            isFavorite = item.optJSONObject("UserData")?.optBoolean("IsFavorite", false) == true,
            isPlayed = item.optJSONObject("UserData")?.optBoolean("Played", false) == true
        )
    }

    private fun isAudio(item: EmbyMediaItem): Boolean = item.type.equals("Audio", ignoreCase = true)

    /**
     * Collects the non-blank Name of each object in the array. A null array or non-object entries
     * add nothing.
     */
    private fun JSONArray?.namedStrings(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optJSONObject(index)?.optString("Name").orEmpty().takeIf(String::isNotBlank)?.let(::add)
            }
        }
    }

    /**
     * Collects the non-blank string values of the array. A null array gives an empty list.
     */
    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optString(index).takeIf(String::isNotBlank)?.let(::add)
            }
        }
    }

    /**
     * A poster URL is built for every item, even without a tag. The tag parameter is added only
     * when one is known, and the height is fixed at 420.
     */
    private fun imageUrl(session: EmbySession, itemId: String, imageTag: String): String {
        val url = http.endpoint(session, "Items/$itemId/Images/Primary")
        return http.addQuery(
            url,
            buildMap {
                put("maxHeight", "420")
                put("api_key", session.accessToken)
                if (imageTag.isNotBlank()) put("tag", imageTag)
            }
        )
    }

    private companion object {
        /**
         * Home shelves and each fetchAcrossParents default to 20 items per parent; browse and
         * section lists use 500.
         */
        const val MAX_HOME_ITEMS = 20
        const val MAX_LIBRARY_ITEMS = 500
        /**
         * This type list serves library browsing and search. The FAVORITES section repeats the
         * same list inline.
         */
        const val MUSIC_BROWSE_TYPES = "Audio,MusicAlbum,MusicArtist,MusicVideo,Video,Folder,CollectionFolder,Channel,Playlist"
        const val MUSIC_FIELDS =
            "Album,AlbumArtist,ArtistItems,Artists,Genres,IndexNumber,ParentIndexNumber,RunTimeTicks,DateCreated,ProductionYear,PremiereDate,SortName,Overview,Path,UserData,ImageTags,PrimaryImageTag,MediaSources,Container,ChildCount"
    }

    /**
     * Genres come only from the songs fetched here, up to 500 per parent, so genres found only
     * beyond that cut are missed. For example, ["Rock"," rock","Jazz"] trims to
     * ["Rock","rock","Jazz"] and dedups case-insensitively to ["Rock","Jazz"]. Sorting gives
     * ["Jazz","Rock"] with ids "genre:jazz" and "genre:rock".
     */
    private fun fetchGenres(session: EmbySession, parentIds: List<String>): List<EmbyMediaItem> {
        val songs = fetchAcrossParents(session, parentIds, sortBy = "SortName", limit = MAX_LIBRARY_ITEMS)
        return songs
            .flatMap { it.genres }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
            .map { name ->
                EmbyMediaItem(
                    id = "genre:${name.lowercase()}",
                    name = name,
                    type = "Genre"
                )
            }
    }

    private fun searchItems(
        session: EmbySession,
        parentIds: List<String>,
        query: String
    ): List<EmbyMediaItem> {
        // A blank query returns an empty list without contacting the server.
        if (query.isBlank()) return emptyList()
        return fetchAcrossParents(
            session,
            parentIds,
            sortBy = "SortName",
            includeItemTypes = MUSIC_BROWSE_TYPES,
            limit = MAX_LIBRARY_ITEMS,
            searchTerm = query
        )
    }
}

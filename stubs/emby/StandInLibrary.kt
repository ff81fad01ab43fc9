/*
 * Part of the media-server stand-in (see EmbyStandIn.kt): the library it holds, read from library.json
 * beside it (libraries, movies, a series with seasons and episodes, people, music, subtitle files, lyrics),
 * each user's state (favourites, played, resume positions, hidden-from-resume, playlists), and the item
 * records the server sends, built from both.
 */
package stubs.emby

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

internal const val TICKS_PER_MS = 10_000L

internal class StandInItem(val id: String, val type: String, val name: String, val parentId: String?, val spec: JSONObject) {
    /** Entries of a playlist the users made; null for every other item. */
    var playlistEntries: MutableList<String>? = null
    var ownerId: String = ""

    val sources: List<JSONObject> get() = spec.optJSONArray("sources").objects()
    val isVideo get() = type in setOf("Movie", "Episode", "Video")
    val isAudio get() = type == "Audio"
    val isFolder get() = !isVideo && !isAudio && type != "Person"
    fun strings(key: String): List<String> = spec.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
}

internal class UserState {
    var positionTicks = 0L
    var playCount = 0
    var favorite = false
    var played = false
    var hiddenFromResume = false
    var lastPlayed: Instant? = null
}

internal class StandInUser(val id: String, val name: String, val password: String)

internal class StandInLibrary(private val root: File) {
    private val spec = JSONObject(File(root, "library.json").readText())
    val serverId: String = spec.getJSONObject("server").getString("id")
    val serverName: String = spec.getJSONObject("server").getString("name")
    val version: String = spec.getJSONObject("server").getString("version")
    val users = spec.getJSONArray("users").objects().map { StandInUser(it.getString("id"), it.getString("name"), it.getString("password")) }
    private val files = spec.getJSONObject("files")
    val items = LinkedHashMap<String, StandInItem>().apply {
        spec.getJSONArray("items").objects().forEach { put(it.getString("id"), StandInItem(it.getString("id"), it.getString("type"), it.getString("name"), it.optString("parent").ifBlank { null }, it)) }
    }
    private val states = HashMap<String, UserState>()

    fun state(user: StandInUser, item: StandInItem): UserState = states.getOrPut("${user.id}|${item.id}") { UserState() }

    fun mediaFile(source: JSONObject) = File(root, "media/" + source.getString("file"))
    fun subtitleFile(name: String) = File(root, "subtitles/$name")
    private fun fileFacts(source: JSONObject): JSONObject = files.getJSONObject(source.getString("file"))
    fun runtimeTicks(item: StandInItem): Long = when {
        item.sources.isNotEmpty() -> fileFacts(item.sources.first()).getLong("ms") * TICKS_PER_MS
        item.type == "MusicAlbum" -> children(item, null).sumOf(::runtimeTicks)
        else -> 0L
    }

    fun ancestors(item: StandInItem): List<StandInItem> = generateSequence(item.parentId?.let(items::get)) { it.parentId?.let(items::get) }.toList()
    private fun ofType(item: StandInItem, type: String) = ancestors(item).firstOrNull { it.type == type }
    fun libraries() = items.values.filter { it.type == "CollectionFolder" }

    /** A folder's direct children; a playlist's entries, in order. */
    fun children(parent: StandInItem, user: StandInUser?): List<StandInItem> =
        parent.playlistEntries?.mapNotNull(items::get) ?: items.values.filter { it.parentId == parent.id && visible(it, user) }

    fun visible(item: StandInItem, user: StandInUser?) = item.type != "Playlist" || user == null || item.ownerId == user.id

    fun people(item: StandInItem) = item.spec.optJSONArray("people").objects()
    fun artists(item: StandInItem): List<StandInItem> =
        (item.strings("artists").ifEmpty { ofType(item, "MusicAlbum")?.strings("artists").orEmpty() }).mapNotNull(items::get)

    fun imageTag(item: StandInItem, type: String) = Integer.toHexString("${item.id}|$type|${item.name}".hashCode())
    /** An item's spec may list its images ("images": [] for a work that has no artwork on the server). */
    fun imageTypes(item: StandInItem): List<String> = if (item.spec.has("images")) item.strings("images") else when (item.type) {
        "Movie", "Series" -> listOf("Primary", "Backdrop", "Thumb")
        else -> listOf("Primary")
    }

    fun userData(user: StandInUser, item: StandInItem): JSONObject {
        val state = state(user, item)
        val runtime = runtimeTicks(item)
        return JSONObject()
            .put("Key", item.id)
            .put("PlaybackPositionTicks", state.positionTicks)
            .put("PlayCount", state.playCount)
            .put("IsFavorite", state.favorite)
            .put("Played", state.played)
            .apply {
                state.lastPlayed?.let { put("LastPlayedDate", it.toString()) }
                if (runtime > 0 && state.positionTicks > 0) put("PlayedPercentage", state.positionTicks * 100.0 / runtime)
            }
    }

    /** The item record of the server's answers, with what [user] did to it. */
    fun dto(item: StandInItem, user: StandInUser): JSONObject {
        val spec = item.spec
        // Every record carries Overview, Path, Genres, People, MediaSources, Chapters and the rest
        // whatever the Fields parameter asks; Emby adds most of these only when Fields names them.
        val json = JSONObject()
            .put("Id", item.id)
            .put("ServerId", serverId)
            .put("Name", item.name)
            .put("SortName", item.name.lowercase())
            .put("Type", item.type)
            .put("IsFolder", item.isFolder)
            .put("UserData", userData(user, item))
        item.parentId?.let { json.put("ParentId", it) }
        if (item.isVideo) json.put("MediaType", "Video").put("VideoType", item.sources.firstOrNull()?.optString("videoType").orEmpty().ifBlank { "VideoFile" })
        if (item.isAudio) json.put("MediaType", "Audio")
        spec.optString("collectionType").takeIf { it.isNotBlank() }?.let { json.put("CollectionType", it) }
        spec.optString("overview").takeIf { it.isNotBlank() }?.let { json.put("Overview", it) }
        spec.optString("originalTitle").takeIf { it.isNotBlank() }?.let { json.put("OriginalTitle", it) }
        if (spec.has("year")) json.put("ProductionYear", spec.getInt("year"))
        spec.optString("premiere").takeIf { it.isNotBlank() }?.let { json.put("PremiereDate", it) }
        spec.optString("created").takeIf { it.isNotBlank() }?.let { json.put("DateCreated", it) }
        (spec.optString("path").ifBlank { item.sources.firstOrNull()?.getString("path").orEmpty() }).takeIf { it.isNotBlank() }?.let { json.put("Path", it) }
        if (spec.has("index")) json.put("IndexNumber", spec.getInt("index"))
        json.put("Genres", JSONArray(item.strings("genres")))
        spec.optJSONObject("providers")?.let { json.put("ProviderIds", it) }
        runtimeTicks(item).takeIf { it > 0 }?.let { json.put("RunTimeTicks", it) }

        val tags = JSONObject()
        imageTypes(item).filter { it != "Backdrop" }.forEach { tags.put(it, imageTag(item, it)) }
        json.put("ImageTags", tags)
        json.put("BackdropImageTags", JSONArray(if ("Backdrop" in imageTypes(item)) listOf(imageTag(item, "Backdrop")) else emptyList()))

        ofType(item, "Series")?.let { series ->
            json.put("SeriesId", series.id).put("SeriesName", series.name)
                .put("ParentBackdropItemId", series.id).put("ParentBackdropImageTags", JSONArray(listOf(imageTag(series, "Backdrop"))))
        }
        ofType(item, "Season")?.let { season ->
            json.put("SeasonId", season.id).put("SeasonName", season.name).put("ParentIndexNumber", season.spec.optInt("index"))
        }
        if (item.type == "Season" || item.type == "Series" || item.type == "MusicAlbum" || item.type == "Playlist" || item.type == "CollectionFolder") {
            json.put("ChildCount", children(item, user).size)
        }
        ofType(item, "MusicAlbum")?.let { album ->
            json.put("Album", album.name).put("AlbumId", album.id).put("ParentIndexNumber", 1)
            json.put("AlbumArtist", artists(album).joinToString(", ") { it.name })
        }
        if (item.type == "MusicAlbum") json.put("AlbumArtist", artists(item).joinToString(", ") { it.name })
        if (item.isAudio || item.type == "MusicAlbum") {
            val artists = artists(item)
            json.put("Artists", JSONArray(artists.map { it.name }))
            json.put("ArtistItems", JSONArray(artists.map { JSONObject().put("Id", it.id).put("Name", it.name) }))
        }
        val people = people(item).mapNotNull { person ->
            val target = items[person.getString("id")] ?: return@mapNotNull null
            JSONObject().put("Id", target.id).put("Name", target.name).put("Type", person.optString("type", "Actor"))
                .put("Role", person.optString("role")).put("PrimaryImageTag", imageTag(target, "Primary"))
        }
        if (people.isNotEmpty()) json.put("People", JSONArray(people))

        if (item.sources.isNotEmpty()) {
            val sources = item.sources.map { mediaSource(item, it) }
            json.put("MediaSources", JSONArray(sources))
            json.put("MediaStreams", sources.first().getJSONArray("MediaStreams"))
            json.put("Container", sources.first().getString("Container"))
        }
        spec.optJSONArray("chapters")?.objects()?.let { chapters ->
            json.put("Chapters", JSONArray(chapters.map { chapter ->
                JSONObject().put("Name", chapter.getString("name")).put("StartPositionTicks", chapter.getLong("ms") * TICKS_PER_MS)
                    .put("MarkerType", chapter.optString("marker", "Chapter"))
            }))
        }
        return json
    }

    /** One media source: the file's container, size, bitrate and streams as they are. */
    fun mediaSource(item: StandInItem, source: JSONObject): JSONObject {
        val facts = fileFacts(source)
        val file = mediaFile(source)
        val streams = facts.getJSONArray("streams").objects()
        val firstOfType = HashSet<String>()
        val mediaStreams = streams.mapIndexed { index, stream ->
            val copy = JSONObject(stream.toString()).put("Index", index)
            val type = stream.getString("Type")
            copy.put("IsDefault", firstOfType.add(type)).put("IsForced", false).put("IsExternal", false)
            copy.put("DisplayTitle", when (type) {
                "Video" -> "${stream.getInt("Height")}p ${stream.getString("Codec").uppercase()} ${stream.optString("VideoRange", "SDR")}"
                else -> listOf(stream.optString("Language"), stream.getString("Codec").uppercase(), stream.optString("ChannelLayout")).filter { it.isNotBlank() }.joinToString(" ")
            })
            if (type == "Video") copy.put("AverageFrameRate", stream.get("RealFrameRate"))
            copy
        }
        // SupportsTranscoding is fixed false, so a client is never offered a transcoding path,
        // unlike Emby, which can transcode a source the client cannot play.
        return JSONObject()
            .put("Id", source.getString("id"))
            .put("Name", source.optString("name").ifBlank { source.getString("path").substringAfterLast('/').substringBeforeLast('.') })
            .put("Path", source.getString("path"))
            .put("Protocol", "File")
            .put("Type", "Default")
            // A Blu-ray folder (videoType BluRay) keeps its disc as the sample image: the container says what it is.
            .put("Container", source.optString("container").ifBlank { facts.getString("container") })
            .put("Size", file.length())
            .put("Bitrate", file.length() * 8_000L / facts.getLong("ms"))
            .put("RunTimeTicks", facts.getLong("ms") * TICKS_PER_MS)
            .put("IsRemote", false)
            .put("SupportsDirectPlay", true)
            .put("SupportsDirectStream", true)
            .put("SupportsTranscoding", false)
            .apply { if (item.isVideo) put("VideoType", source.optString("videoType").ifBlank { "VideoFile" }) }
            .put("MediaStreams", JSONArray(mediaStreams))
            .put("DefaultAudioStreamIndex", mediaStreams.firstOrNull { it.getString("Type") == "Audio" }?.getInt("Index") ?: -1)
    }

    /** `Users/{id}/Items`: the folder's (or, recursively, the whole library's) items that pass the filters, sorted and paged. */
    fun query(user: StandInUser, params: Map<String, String>): JSONObject {
        // Only the parameters read below filter or page the list; others that Emby honours, such
        // as Years or MinCommunityRating, are ignored here.
        fun param(name: String) = params.entries.firstOrNull { it.key.equals(name, true) }?.value?.takeIf { it.isNotBlank() }
        fun list(name: String) = param(name)?.split(',', '|')?.map { it.trim() }?.filter { it.isNotBlank() }.orEmpty()
        val recursive = param("Recursive").toBoolean()
        val include = list("IncludeItemTypes").map { it.lowercase() }.toSet()
        val exclude = list("ExcludeItemTypes").map { it.lowercase() }.toSet()
        val parent = param("ParentId")?.let { items[it] ?: return JSONObject().put("Items", JSONArray()).put("TotalRecordCount", 0) }
        var found: List<StandInItem> = when {
            parent != null && recursive -> items.values.filter { item -> visible(item, user) && (parent in ancestors(item) || parent.playlistEntries?.contains(item.id) == true) }
            parent != null -> children(parent, user)
            recursive -> items.values.filter { visible(it, user) && (include.isNotEmpty() || it.type !in setOf("Person", "CollectionFolder")) }
            else -> libraries()
        }
        if (include.isNotEmpty()) found = found.filter { it.type.lowercase() in include }
        found = found.filter { it.type.lowercase() !in exclude }
        list("MediaTypes").takeIf { it.isNotEmpty() }?.let { types ->
            found = found.filter { (it.isVideo && types.any { t -> t.equals("Video", true) }) || (it.isAudio && types.any { t -> t.equals("Audio", true) }) }
        }
        list("Ids").takeIf { it.isNotEmpty() }?.let { ids -> found = found.filter { it.id in ids } }
        param("SearchTerm")?.let { term -> found = found.filter { it.name.contains(term, true) || it.spec.optString("originalTitle").contains(term, true) } }
        list("PersonIds").takeIf { it.isNotEmpty() }?.let { ids -> found = found.filter { item -> people(item).any { it.getString("id") in ids } } }
        list("ArtistIds").takeIf { it.isNotEmpty() }?.let { ids -> found = found.filter { item -> artists(item).any { it.id in ids } } }
        list("Genres").takeIf { it.isNotEmpty() }?.let { genres -> found = found.filter { item -> item.strings("genres").any { g -> genres.any { it.equals(g, true) } } } }
        val filters = list("Filters").map { it.lowercase() }
        param("IsFavorite")?.toBoolean()?.let { wanted -> found = found.filter { state(user, it).favorite == wanted } }
        if ("isfavorite" in filters) found = found.filter { state(user, it).favorite }
        param("IsPlayed")?.toBoolean()?.let { wanted -> found = found.filter { played(user, it) == wanted } }
        if ("isplayed" in filters) found = found.filter { played(user, it) }
        if ("isunplayed" in filters) found = found.filter { !played(user, it) }
        if ("isresumable" in filters) found = found.filter { state(user, it).positionTicks > 0 }
        found = sorted(user, found, list("SortBy"), param("SortOrder"))
        return page(user, found, param("StartIndex")?.toIntOrNull(), param("Limit")?.toIntOrNull())
    }

    /** Played, for a folder, means each playable item under it was played. */
    private fun played(user: StandInUser, item: StandInItem): Boolean {
        if (!item.isFolder) return state(user, item).played
        val playable = items.values.filter { item in ancestors(it) && !it.isFolder }
        return playable.isNotEmpty() && playable.all { state(user, it).played }
    }

    /** The resume list: what [user] stopped part-way, not hidden, newest first. */
    fun resume(user: StandInUser, params: Map<String, String>): JSONObject {
        fun param(name: String) = params.entries.firstOrNull { it.key.equals(name, true) }?.value?.takeIf { it.isNotBlank() }
        val mediaType = param("MediaTypes")
        val parent = param("ParentId")?.let(items::get)
        val found = items.values.filter { item ->
            val state = state(user, item)
            state.positionTicks > 0 && !state.hiddenFromResume && !item.isFolder &&
                (mediaType == null || (item.isVideo && mediaType.contains("Video", true)) || (item.isAudio && mediaType.contains("Audio", true))) &&
                (parent == null || parent in ancestors(item))
        }.sortedByDescending { state(user, it).lastPlayed }
        return page(user, found, param("StartIndex")?.toIntOrNull(), param("Limit")?.toIntOrNull())
    }

    private fun page(user: StandInUser, found: List<StandInItem>, start: Int?, limit: Int?): JSONObject {
        val from = (start ?: 0).coerceIn(0, found.size)
        val to = limit?.let { (from + it).coerceAtMost(found.size) } ?: found.size
        return JSONObject()
            .put("Items", JSONArray(found.subList(from, to).map { dto(it, user) }))
            .put("TotalRecordCount", found.size)
            .put("StartIndex", from)
    }

    private fun sorted(user: StandInUser, found: List<StandInItem>, sortBy: List<String>, order: String?): List<StandInItem> {
        val keys = sortBy.ifEmpty { listOf("SortName") }
        if (keys.any { it.equals("Random", true) }) return found.shuffled()
        // A sort key not matched in the list below, such as CommunityRating, compares every item
        // as equal, so the stable sort leaves the order unchanged; Emby sorts by such keys.
        var comparator: Comparator<StandInItem> = Comparator { _, _ -> 0 }
        keys.forEach { key ->
            val selector: (StandInItem) -> Comparable<*>? = when (key.lowercase()) {
                "sortname", "name" -> { item -> item.name.lowercase() }
                "datecreated" -> { item -> item.spec.optString("created") }
                "premieredate" -> { item -> item.spec.optString("premiere") }
                "productionyear" -> { item -> item.spec.optInt("year") }
                "dateplayed" -> { item -> state(user, item).lastPlayed }
                "playcount" -> { item -> state(user, item).playCount }
                "indexnumber" -> { item -> item.spec.optInt("index") }
                "parentindexnumber" -> { item -> ofType(item, "Season")?.spec?.optInt("index") ?: 0 }
                "album" -> { item -> ofType(item, "MusicAlbum")?.name.orEmpty() }
                "albumartist" -> { item -> artists(item).firstOrNull()?.name.orEmpty() }
                "runtime" -> { item -> runtimeTicks(item) }
                else -> { _ -> 0 }
            }
            comparator = comparator.then(compareBy(selector))
        }
        if (order.equals("Descending", true)) comparator = comparator.reversed()
        return found.sortedWith(comparator)
    }

    /** Applies a playback report: start and progress keep the position; a stop at 90 % or later marks the item played, one before 5 % keeps no position. */
    fun report(user: StandInUser, item: StandInItem, event: String, positionTicks: Long) {
        val state = state(user, item)
        state.lastPlayed = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        when (event) {
            "start" -> { state.hiddenFromResume = false; if (positionTicks > 0) state.positionTicks = positionTicks }
            "progress" -> state.positionTicks = positionTicks
            "stopped" -> {
                val runtime = runtimeTicks(item)
                when {
                    runtime > 0 && positionTicks >= runtime * 9 / 10 -> markPlayed(user, item, true)
                    runtime > 0 && positionTicks < runtime / 20 -> state.positionTicks = 0
                    else -> state.positionTicks = positionTicks
                }
            }
        }
    }

    fun markPlayed(user: StandInUser, item: StandInItem, played: Boolean) {
        val state = state(user, item)
        state.played = played
        state.positionTicks = 0
        if (played) {
            state.playCount++
            state.lastPlayed = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        } else {
            state.playCount = 0
        }
    }

    fun createPlaylist(user: StandInUser, name: String, ids: List<String>): StandInItem {
        val id = "pl-" + Integer.toHexString((user.id + name + System.nanoTime()).hashCode())
        // The playlist is stored only in this map and is gone when the server stops, while Emby
        // keeps the playlists users create.
        val playlist = StandInItem(id, "Playlist", name, null, JSONObject().put("created", Instant.now().toString()))
        playlist.ownerId = user.id
        playlist.playlistEntries = ids.filter(items::containsKey).toMutableList()
        items[id] = playlist
        return playlist
    }
}

internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/*
 * Portal stand-in (see PortalStub.kt): the TV catalogue's sync, POST /api/portal/emby/catalog-sync. The phase
 * "summary" reads the signed-in media server's public catalogue with the server address and access token
 * that the app sent (System/Info/Public, the user's views, each library's films and series, each series'
 * episodes) and keeps it under a new summary token (gone after 5 minutes: 410). The summary lists each
 * film or series with the digest of its entry; "summary-page" gives the entries asked for (each with the
 * user's IsFavorite and Played beside the item); "summary-detail" one page of a work's seasons. The public
 * directory has one work a film or series (its items without the user's data); "directory-manifest" lists
 * the works and the chunks that hold them, "directory-chunk" gives a chunk and "directory-delta" the works
 * asked for, each as gzip of {schemaVersion, records[{id, digest, body}]} in Base64, the format that the
 * app's TvDirectoryCodec reads.
 */
package stubs.portal

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun JSONArray?.objects(): List<JSONObject> = this?.let { array -> (0 until array.length()).map(array::getJSONObject) }.orEmpty()

/** A gzip part of directory records, as the app's codec reads it. */
private fun part(records: List<Work>): JSONObject {
    val raw = JSONObject().put("schemaVersion", 1).put("records", JSONArray(records.map { work ->
        JSONObject().put("id", work.id).put("digest", work.digest).put("body", work.body)
    })).toString().toByteArray()
    val packed = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(raw) } }.toByteArray()
    return JSONObject().put("codec", "gzip").put("sha256", sha256(packed)).put("rawBytes", raw.size).put("bytes", packed.size)
        .put("payload", Base64.getEncoder().encodeToString(packed))
}

/** A film or series of the public directory: its body (the JSON text), the body's digest, the items it holds. */
private class Work(val id: String, val body: String, val itemIDs: List<String>) {
    val digest = sha256(body.toByteArray())
}

private class Catalog(val uid: Long, val expiresAt: Long, val head: JSONObject, val entries: LinkedHashMap<String, JSONObject>, val works: List<Work>) {
    val version: String get() = head.getString("version")
    val chunks = works.chunked(4).mapIndexed { index, records -> "chunk-$index" to records }
}

fun PortalStub.catalogRoutes() {
    val catalogs = HashMap<String, Catalog>()

    fun emby(serverUrl: String, accessToken: String, path: String): JSONObject =
        (URL("${serverUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection).run {
            setRequestProperty("X-Emby-Token", accessToken)
            if (responseCode != 200) throw PortalError(502, "媒体服务器拒绝了目录读取（$responseCode）", "emby_refused")
            JSONObject(inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        }

    /** The server's catalogue as the user's token shows it: the items without the user's data, the user's flags beside them. */
    fun read(uid: Long, body: JSONObject): Catalog {
        val server = body.optString("serverUrl")
        val userId = body.optString("userId")
        val token = body.optString("accessToken")
        // The user's flags leave the public item and go on the user's entry (what TvHybridRepository.flags reads).
        val flags = HashMap<String, JSONObject?>()
        fun items(query: String) = emby(server, token, "Users/$userId/Items?$query").optJSONArray("Items").objects()
            .onEach { flags[it.getString("Id")] = it.remove("UserData") as JSONObject?; it.remove("Path"); it.remove("MediaSources") }
        val serverKey = sha256(emby(server, token, "System/Info/Public").getString("Id").toByteArray())
        val views = emby(server, token, "Users/$userId/Views").optJSONArray("Items").objects()
        val entries = LinkedHashMap<String, JSONObject>()
        val works = mutableListOf<Work>()
        for (view in views) {
            val libraryId = view.getString("Id")
            for (item in items("ParentId=${URLEncoder.encode(libraryId, "UTF-8")}&Recursive=true&IncludeItemTypes=Movie,Series")) {
                val id = item.getString("Id")
                val kind = if (item.optString("Type") == "Series") "tv" else "movie"
                val episodes = if (kind == "tv") items("ParentId=$id&Recursive=true&IncludeItemTypes=Episode").sortedBy { it.optInt("IndexNumber") } else emptyList()
                val seasons = episodes.groupBy { it.optInt("ParentIndexNumber") }.toSortedMap().map { (number, list) ->
                    JSONObject().put("indexNumber", number).put("episodes", JSONArray(list))
                }
                val poster = item.optJSONObject("ImageTags")?.optString("Primary").orEmpty()
                    .let { tag -> if (tag.isBlank()) JSONObject() else JSONObject().put("source", "emby").put("itemID", id).put("tag", tag) }
                val directory = JSONObject().put("id", "work-$id").put("workID", "work-$id").put("kind", kind).put("title", item.optString("Name"))
                    .put("displayLibraryID", libraryId).put("seasonNumbers", JSONArray(seasons.map { it.getInt("indexNumber") }))
                    .put("presentation", JSONObject().put("overview", item.optString("Overview")).put("poster", poster))
                val work = Work("work-$id", JSONObject().put("directory", directory).put("relatedItems", JSONArray().put(item))
                    .put("seasons", JSONArray(seasons)).toString(), listOf(id) + episodes.map { it.getString("Id") })
                works += work
                val entry = JSONObject().put("id", id).put("workKey", "work-$id").put("libraryID", libraryId).put("item", item)
                    .put("directory", JSONObject(directory.toString()).put("contentVersion", work.digest))
                    .put("IsFavorite", flags[id]?.optBoolean("IsFavorite") == true).put("Played", flags[id]?.optBoolean("Played") == true)
                entries[id] = entry.put("digest", sha256(entry.toString().toByteArray()))
            }
        }
        val version = sha256(entries.values.joinToString("\n") { "${it.getString("id")}:${it.getString("digest")}" }.toByteArray())
        val head = JSONObject().put("schemaVersion", 1).put("serverKey", serverKey).put("version", version)
            .put("rootIDs", JSONArray(views.map { it.getString("Id") }))
            .put("libraries", JSONArray(views.map { JSONObject().put("id", it.getString("Id")).put("name", it.optString("Name")).put("collectionType", it.optString("CollectionType")) }))
        return Catalog(uid, now() + 300_000, head, entries, works)
    }

    route("POST", "/api/portal/emby/catalog-sync") {
        val phase = body.optString("phase")
        if (phase == "summary") {
            val catalog = read(user.uid, body)
            val token = token(18)
            catalogs[token] = catalog
            val notModified = body.optString("version") == catalog.version
            val reply = JSONObject(catalog.head.toString()).put("available", true).put("summaryToken", token).put("notModified", notModified).put("updating", false)
            return@route reply.put("entries", JSONArray(if (notModified) emptyList() else catalog.entries.values.map {
                JSONObject().put("id", it.getString("id")).put("digest", it.getString("digest"))
            }))
        }
        val catalog = catalogs[body.optString("summaryToken")]?.takeIf { it.uid == user.uid && it.expiresAt > now() }
            ?: throw PortalError(410, "summaryToken 已过期，请重新同步", "summary_token_expired")
        if (body.has("version") && body.optString("version") != catalog.version) throw PortalError(409, "目录版本已变化", "version_changed")
        fun ids() = body.optJSONArray("ids")?.let { array -> (0 until array.length()).map(array::getString) }.orEmpty()
        val byId = catalog.works.associateBy { it.id }
        when (phase) {
            "summary-page" -> JSONObject().put("version", catalog.version).put("entries", JSONArray(ids().map {
                catalog.entries[it] ?: throw PortalError(404, "目录中没有 $it", "entry_not_found")
            }))
            "summary-detail" -> {
                // The work that holds the item, its seasons with one page (30) of the season asked for (else the first).
                val itemId = body.optString("itemId")
                val found = catalog.works.firstOrNull { it.id == itemId || itemId in it.itemIDs } ?: throw PortalError(404, "目录中没有 $itemId", "entry_not_found")
                val work = JSONObject(found.body).put("contentVersion", found.digest)
                val seasons = work.getJSONArray("seasons").objects()
                val wanted = body.optInt("season", -1).takeIf { it >= 0 } ?: seasons.minOfOrNull { it.getInt("indexNumber") }
                val page = body.optInt("page", 0)
                seasons.forEach { season ->
                    val episodes = season.getJSONArray("episodes").objects()
                    val selected = season.getInt("indexNumber") == wanted
                    season.put("episodeCount", episodes.size).put("pageIndex", if (selected) page else -1)
                        .put("episodes", JSONArray(if (selected) episodes.drop(page * 30).take(30) else emptyList()))
                }
                work
            }
            "directory-manifest" -> JSONObject().put("schemaVersion", 1).put("serverKey", catalog.head.getString("serverKey")).put("codec", "gzip")
                .put("version", catalog.version).put("revision", catalog.version.take(12)).put("fallbackWorkIDs", JSONArray())
                .put("resourceCount", catalog.works.sumOf { it.itemIDs.size })
                .put("works", JSONArray(catalog.works.map { work ->
                    JSONObject().put("id", work.id).put("digest", work.digest).put("bytes", work.body.toByteArray().size).put("itemIDs", JSONArray(work.itemIDs))
                }))
                .put("chunks", JSONArray(catalog.chunks.map { (id, records) ->
                    part(records).let { JSONObject().put("id", id).put("workIDs", JSONArray(records.map { it.id })).put("bytes", it.getInt("bytes")).put("rawBytes", it.getInt("rawBytes")).put("sha256", it.getString("sha256")) }
                }))
            "directory-chunk" -> part(catalog.chunks.firstOrNull { it.first == body.optString("chunk") }?.second
                ?: throw PortalError(404, "没有这个分块", "chunk_not_found")).put("version", catalog.version)
            "directory-delta" -> JSONObject().put("version", catalog.version).put("parts", JSONArray(ids().map { id ->
                part(listOf(byId[id] ?: throw PortalError(404, "目录中没有 $id", "work_not_found")))
            }))
            else -> throw PortalError(400, "未知的同步阶段 $phase", "invalid_phase")
        }
    }
}

/*
 * Portal stand-in (see PortalStub.kt): the media server's cloud parts: the Emby configuration's cloud copy
 * (blank credentials in an upload keep the stored ones), the library order (revisions, 409 on a stale one),
 * the external accounts' vault (kept by keepExternalServer, as another client of the account keeps it), resume
 * points merged by newest play (the catalog sync is PortalCatalogRoutes.kt), metadata (media-metadata.json beside
 * this file; each artwork a solid colour
 * drawn as a PNG and served under its SHA-256), subtitles (the media stand-in's files), and the silver drop while
 * watching: each drop of a watch session is credited once to the wallet, up to SILVER_DROPS_A_DAY a day
 * (then claimed=false, amount 0).
 */
package stubs.portal

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

const val SILVER_DROPS_A_DAY = 3
const val SILVER_DROP_AMOUNT = 10L

/**
 * Keeps a media server in [uid]'s vault, as another client of the account does once it signed in there: the
 * account (a fresh id, [label]) and its session ([serverUrl], [userId], [token]). Returns the account's id.
 */
fun PortalStub.keepExternalServer(uid: Long, label: String, serverUrl: String, userId: String, token: String): String = lock.withLock {
    val id = java.util.UUID.randomUUID().toString()
    val vault = externalVaults.getOrPut(uid) {
        JSONObject().put("schema", 1).put("preferences", JSONObject().put("accounts", JSONArray())).put("sessions", JSONObject())
    }
    vault.getJSONObject("preferences").getJSONArray("accounts")
        .put(JSONObject().put("id", id).put("serverID", serverUrl).put("address", serverUrl).put("userID", userId).put("label", label))
    vault.getJSONObject("sessions").put(id, JSONObject().put("serverURL", serverUrl).put("accessToken", token).put("userID", userId))
    id
}

fun PortalStub.mediaRoutes() {
    val configs = HashMap<Long, Pair<JSONObject, Long>>()
    val orders = HashMap<Long, Pair<Long, JSONArray>>()
    val resume = HashMap<String, MutableMap<String, JSONObject>>()
    val metadata = HashMap<String, JSONObject>()
    // The subtitle service's catalogue (its one site, zimuku): a work for each title of the media stand-in's subtitle
    // files (the name before the first dot), holding those files; each file counts its loads.
    val subtitles = (File("stubs/emby/subtitles").listFiles()?.sortedBy { it.name } ?: emptyList()).map { file ->
        val bytes = file.readBytes()
        JSONObject().put("id", token(18)).put("name", file.name).put("format", file.extension).put("size", bytes.size)
            .put("contentBase64", Base64.getEncoder().encodeToString(bytes))
    }.groupBy { it.getString("name").substringBefore('.') }.map { (title, files) ->
        JSONObject().put("id", token(18)).put("name", title).put("provider", "Stand-in Subtitles").put("kind", "work")
            .put("metadata", "${files.size} 个字幕文件").put("files", JSONArray(files))
    }
    val subtitleLoads = HashMap<String, Long>()
    val subtitleJobs = HashMap<String, JSONObject>()
    val artwork = HashMap<String, ByteArray>()
    val drops = HashMap<String, Long>()
    fun artworkPath(colour: String): String {
        val image = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.decode(colour); fillRect(0, 0, 60, 90) }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        artwork[sha] = bytes
        return "/api/portal/media-artwork/$sha"
    }
    File("stubs/portal/media-metadata.json").takeIf { it.exists() }?.let { JSONArray(it.readText()) }?.let { list ->
        for (index in 0 until list.length()) {
            val entry = list.getJSONObject(index)
            metadata["${entry.getString("kind")}/${entry.getString("title")}/${entry.getInt("year")}"] = JSONObject()
                .put("overview", entry.optString("overview")).put("poster", artworkPath(entry.getString("poster")))
                .put("backdrop", artworkPath(entry.getString("backdrop"))).put("expiresAt", System.currentTimeMillis() + 86_400_000L)
        }
    }

    route("GET", "/api/portal/emby-config") {
        val kept = configs[user.uid]
        JSONObject().put("hasConfig", kept != null).put("config", kept?.first ?: JSONObject.NULL).put("updatedAtMs", kept?.second ?: 0)
    }

    route("POST", "/api/portal/emby-config/backup") {
        val config = body.optJSONObject("config") ?: throw PortalError(400, "缺少 config", "invalid_body")
        // A copy sent with blank credentials keeps the ones already stored.
        val kept = configs[user.uid]?.first
        if (kept != null) listOf("password", "accessToken", "userId").filter { config.optString(it).isBlank() }.forEach { config.put(it, kept.optString(it)) }
        configs[user.uid] = config to now()
        JSONObject().put("updatedAtMs", now())
    }

    route("GET", "/api/portal/media-library-order") {
        val (revision, entries) = orders[user.uid] ?: (0L to JSONArray())
        JSONObject().put("revision", revision).put("entries", entries)
    }

    route("POST", "/api/portal/media-library-order") {
        val current = orders[user.uid]?.first ?: 0L
        if (body.optLong("revision", -1) != current) throw PortalError(409, "媒体库布局已在别处修改", "revision_conflict")
        val entries = body.optJSONArray("entries") ?: throw PortalError(400, "缺少 entries", "invalid_body")
        orders[user.uid] = current + 1 to entries
        JSONObject().put("revision", current + 1)
    }

    route("GET", "/api/portal/external-emby-vault") { JSONObject().put("hdskyUid", user.uid).put("vault", externalVaults[user.uid] ?: JSONObject.NULL) }

    route("POST", "/api/portal/emby-resume") {
        if (body.optLong("owner") != user.uid) throw PortalError(403, "账号不匹配", "owner_mismatch")
        val kept = resume.getOrPut("${user.uid}/${body.optString("scope")}") { LinkedHashMap() }
        val entries = body.optJSONArray("entries") ?: JSONArray()
        for (index in 0 until entries.length()) {
            val entry = entries.optJSONObject(index) ?: continue
            val id = entry.optString("id").takeIf { it.isNotBlank() } ?: continue
            if (entry.optLong("playedAt") > (kept[id]?.optLong("playedAt") ?: 0)) kept[id] = entry
        }
        JSONObject().put("entries", JSONArray(kept.values))
    }

    route("GET", "/api/portal/media-metadata/status") { JSONObject().put("configured", metadata.isNotEmpty()) }

    route("GET", "/api/portal/media-metadata") {
        val found = listOf(query["tmdb"], query["imdb"], "${query["kind"]}/${query["title"]}/${query["year"]}").firstNotNullOfOrNull { it?.let(metadata::get) }
        found?.let { JSONObject(it.toString()).put("matched", true) } ?: JSONObject().put("matched", false)
    }

    route("GET", "/api/portal/media-artwork/*", auth = false) {
        PortalRaw(200, artwork[path.substringAfterLast('/')] ?: throw PortalError(404, "图片不存在", "artwork_not_found"), "image/png")
    }

    route("POST", "/api/portal/emby/silver-drop/claim") {
        val index = body.optInt("dropIndex", -1)
        if (body.optString("dropId").isBlank() || body.optString("watchSessionId").isBlank() || index !in 0 until 13) {
            throw PortalError(400, "掉落参数无效", "invalid_drop")
        }
        val key = "${user.uid}/${body.optString("watchSessionId")}/$index"
        if (key in drops) throw PortalError(409, "这枚银元已领取", "drop_claimed")
        val today = dateOf(now())
        val claimedToday = drops.count { (id, at) -> id.startsWith("${user.uid}/") && dateOf(at) == today }
        if (claimedToday >= SILVER_DROPS_A_DAY) return@route withProfile().put("result", JSONObject().put("claimed", false).put("amount", 0))
        drops[key] = now()
        user.addLedger("观影掉落", SILVER_DROP_AMOUNT, "emby")
        withProfile().put("result", JSONObject().put("claimed", true).put("amount", SILVER_DROP_AMOUNT))
    }

    // Works that match the query; with a parentId, that work's subtitles, which the portal serves itself (directUrl).
    route("POST", "/api/portal/subtitles/search") {
        if (body.optString("source") != "zimuku") throw PortalError(503, "服务器未配置该字幕源", "subtitle_source_unavailable")
        val words = body.optString("query").trim().lowercase()
        val page = body.optInt("page", 1).coerceAtLeast(1)
        val parent = body.optString("parentId")
        val found = if (parent.isBlank()) {
            subtitles.filter { words.isEmpty() || words in it.optString("name").lowercase() }
                .map { JSONObject(it, arrayOf("id", "name", "provider", "kind", "metadata")) }
        } else {
            val work = subtitles.firstOrNull { it.optString("id") == parent } ?: throw PortalError(404, "字幕不存在", "subtitle_not_found")
            work.getJSONArray("files").objects().map { file ->
                JSONObject().put("id", file.getString("id")).put("name", file.getString("name")).put("provider", work.getString("provider"))
                    .put("kind", "file").put("metadata", file.getString("format").uppercase()).put("downloads", subtitleLoads[file.getString("id")] ?: 0L)
                    .put("directUrl", "/api/portal/subtitles/files/${file.getString("id")}")
            }
        }
        JSONObject().put("entries", JSONArray(found.drop((page - 1) * 20).take(20))).put("hasMore", found.size > page * 20)
    }

    route("POST", "/api/portal/subtitles/download") {
        val entry = subtitles.firstOrNull { it.optString("id") == body.optString("id") } ?: throw PortalError(404, "字幕不存在", "subtitle_not_found")
        val jobId = token(18)
        val files = JSONArray(entry.getJSONArray("files").toString())
        for (index in 0 until files.length()) files.getJSONObject(index).remove("contentBase64")
        subtitleJobs[jobId] = JSONObject().put("state", "ready").put("files", files)
        JSONObject().put("jobId", jobId)
    }

    route("GET", "/api/portal/subtitles/jobs/*") {
        subtitleJobs[path.substringAfterLast('/')] ?: throw PortalError(404, "任务不存在", "job_not_found")
    }

    route("GET", "/api/portal/subtitles/files/*") {
        val id = path.substringAfterLast('/')
        subtitleLoads.merge(id, 1L, Long::plus)
        subtitles.flatMap { it.optJSONArray("files").objects() }
            .firstOrNull { it.optString("id") == id } ?: throw PortalError(404, "字幕文件不存在", "file_not_found")
    }
}

/*
 * Portal stand-in (see PortalStub.kt): the media server's cloud parts, kept minimal for the media area to
 * extend: the Emby configuration's cloud copy, the library order (revisions, 409 on a stale one), the
 * external accounts' vault, resume points merged by newest play, the catalog sync (no catalog is kept
 * yet, so none is available), metadata and subtitles from kept entries.
 */
package stubs.portal

import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

fun PortalStub.mediaRoutes() {
    val configs = HashMap<Long, Pair<JSONObject, Long>>()
    val orders = HashMap<Long, Pair<Long, JSONArray>>()
    val resume = HashMap<String, MutableMap<String, JSONObject>>()
    val metadata = HashMap<String, JSONObject>()
    // The subtitle service's catalogue: each subtitle file the media stand-in holds is one entry with one file.
    val subtitles = (File("stubs/emby/subtitles").listFiles()?.sortedBy { it.name } ?: emptyList()).map { file ->
        val bytes = file.readBytes()
        JSONObject().put("id", token(18)).put("name", file.nameWithoutExtension).put("provider", "Stand-in Subtitles").put("kind", "file")
            .put("files", JSONArray().put(JSONObject().put("id", token(18)).put("name", file.name).put("format", file.extension).put("size", bytes.size)
                .put("contentBase64", Base64.getEncoder().encodeToString(bytes))))
    }
    val subtitleJobs = HashMap<String, JSONObject>()

    route("GET", "/api/portal/emby-config") {
        val kept = configs[user.uid]
        JSONObject().put("hasConfig", kept != null).put("config", kept?.first ?: JSONObject.NULL).put("updatedAtMs", kept?.second ?: 0)
    }

    route("POST", "/api/portal/emby-config/backup") {
        val config = body.optJSONObject("config") ?: throw PortalError(400, "缺少 config", "invalid_body")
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

    route("GET", "/api/portal/external-emby-vault") { JSONObject().put("hdskyUid", user.uid) }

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

    route("POST", "/api/portal/emby/catalog-sync") {
        when (body.optString("phase")) {
            "summary" -> JSONObject().put("available", false)
            else -> throw PortalError(409, "summaryToken 无效，请重新同步", "summary_token_invalid")
        }
    }

    route("GET", "/api/portal/media-metadata/status") { JSONObject().put("configured", metadata.isNotEmpty()) }

    route("GET", "/api/portal/media-metadata") {
        val found = listOf(query["tmdb"], query["imdb"], "${query["kind"]}/${query["title"]}/${query["year"]}").firstNotNullOfOrNull { it?.let(metadata::get) }
        found?.let { JSONObject(it.toString()).put("matched", true) } ?: JSONObject().put("matched", false)
    }

    route("POST", "/api/portal/subtitles/search") {
        val words = body.optString("query").trim().lowercase()
        val page = body.optInt("page", 1).coerceAtLeast(1)
        val found = subtitles.filter { words.isEmpty() || words in it.optString("name").lowercase() }
        JSONObject().put("entries", JSONArray(found.drop((page - 1) * 20).take(20).map { JSONObject(it, arrayOf("id", "name", "provider", "kind")) })).put("hasMore", found.size > page * 20)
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
        subtitles.flatMap { entry -> entry.optJSONArray("files")?.let { files -> (0 until files.length()).map { files.getJSONObject(it) } }.orEmpty() }
            .firstOrNull { it.optString("id") == id } ?: throw PortalError(404, "字幕文件不存在", "file_not_found")
    }
}

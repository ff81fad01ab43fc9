/*
 * Runs the portal's subtitle flow through PortalApi: searching a catalogue, running a download job
 * on the server and storing one resulting subtitle file on the device. A caller searches to get
 * entries, then passes an entry to download. Download starts a job and polls it until the job
 * lists files, and the caller passes one of those files to load. Load fetches the content as
 * Base64, checks its format and size, writes it under the app's files directory and returns a file
 * Uri. Failures surface as exceptions from require, check, error or the timeout.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class PortalSubtitleClient(context: Context) {
    private val appContext = context.applicationContext
    private val api = PortalApi(appContext)

    suspend fun search(
        source: String,
        query: String,
        page: Int = 1,
        parentId: String? = null
    ): PublicSubtitlePage {
        val payload = JSONObject()
            .put("source", source)
            .put("query", query.trim())
            .put("page", page)
        // parentId is sent only when given, so a top-level search leaves the key out entirely.
        if (parentId != null) payload.put("parentId", parentId)
        val response = api.post("/api/portal/subtitles/search", payload)
        val rows = response.optJSONArray("entries") ?: JSONArray()
        val entries = buildList {
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                val id = row.optString("id")
                // matches needs the whole id to be exactly 36 lowercase hex characters. Rows
                // failing this, and rows that are not objects, are dropped silently, so a page can
                // hold fewer entries than the server sent.
                if (!id.matches(Regex("[0-9a-f]{36}"))) continue
                add(
                    PublicSubtitleEntry(
                        id = id,
                        name = row.optString("name"),
                        metadata = row.optString("metadata"),
                        provider = row.optString("provider"),
                        kind = row.optString("kind"),
                        rating = row.optDouble("rating", 0.0),
                        year = row.optInt("year").takeIf { it > 0 },
                        downloads = row.optLong("downloads"),
                        directUrl = row.optString("directUrl").ifBlank { null },
                        url = row.optString("url").ifBlank { null }
                    )
                )
            }
        }
        return PublicSubtitlePage(entries = entries, hasMore = response.optBoolean("hasMore"))
    }

    suspend fun download(
        entry: PublicSubtitleEntry,
        onProgress: (String) -> Unit
    ): List<PublicSubtitleFile> = withTimeout(360_000L) {
        val job = api.post("/api/portal/subtitles/download", JSONObject().put("id", entry.id))
        val jobId = job.optString("jobId")
        // The job id gets the same 36-hex check as entry ids before it goes into the polling path.
        require(jobId.matches(Regex("[0-9a-f]{36}"))) { "服务器返回无效字幕任务" }
        var status = api.get("/api/portal/subtitles/jobs/$jobId")
        // Poll the job until it is ready or has failed
        while (true) {
            // Any state other than ready, failed or queued, including a missing one, is reported
            // as still downloading, and polling continues.
            when (status.optString("state")) {
                "ready" -> {
                    val rows = status.optJSONArray("files") ?: JSONArray()
                    val files = buildList {
                        for (index in 0 until rows.length()) {
                            val row = rows.optJSONObject(index) ?: continue
                            add(
                                PublicSubtitleFile(
                                    id = row.optString("id"),
                                    name = row.optString("name"),
                                    format = row.optString("format"),
                                    size = row.optLong("size")
                                )
                            )
                        }
                    }
                    // A ready job with no file rows is treated as a failure, not an empty result.
                    check(files.isNotEmpty()) { "字幕包中没有可用字幕" }
                    return@withTimeout files
                }
                "failed" -> error(status.optString("error", "字幕下载失败"))
                "queued" -> onProgress("VPS 正在排队下载…")
                else -> onProgress("VPS 正在下载并解压字幕…")
            }
            delay(1_500L)
            status = api.get("/api/portal/subtitles/jobs/$jobId")
        }
        @Suppress("UNREACHABLE_CODE")
        emptyList()
    }

    suspend fun load(file: PublicSubtitleFile): Uri = withContext(Dispatchers.IO) {
        // A file that the portal serves at its url (an entry's directUrl) gets its format with its content.
        val direct = file.id.isBlank() && file.url.startsWith("/api/portal/subtitles/")
        require(direct || file.id.matches(Regex("[0-9a-f]{36}"))) { "无效的字幕文件" }
        val payload = api.get(if (direct) file.url else "/api/portal/subtitles/files/${file.id}")
        // For direct files the format is read from the payload itself, so the next check only
        // matters for files fetched by id, where the served format must match the one the job
        // listed.
        val format = if (direct) payload.optString("format") else file.format
        require(format in setOf("srt", "ass", "ssa", "vtt")) { "暂不支持此字幕格式" }
        check(payload.optString("format") == format) { "字幕文件格式不一致" }
        val encoded = payload.optString("contentBase64")
        // The encoded length is capped before decoding. 12,582,912 Base64 characters decode to
        // about 9 MiB, and the decoded bytes are then capped at 8 MiB.
        require(encoded.length <= 12 * 1024 * 1024) { "字幕文件过大" }
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        require(bytes.isNotEmpty() && bytes.size <= 8 * 1024 * 1024) { "字幕内容为空或过大" }
        // Files are stored under the hex SHA-256 of their content
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val hash = digest.joinToString("") { "%02x".format(it) }
        val directory = File(appContext.filesDir, "public-subtitles").apply { mkdirs() }
        // Identical content always maps to the same name, so loading it again yields the same
        // path.
        val target = File(directory, "$hash.$format")
        val temporary = File.createTempFile("subtitle-", ".tmp", directory)
        try {
            temporary.writeBytes(bytes)
            // The finally block deletes the temporary file. After a successful rename it no longer
            // exists, and after a failed write or rename no stray .tmp file is left behind.
            check(temporary.renameTo(target)) { "无法保存字幕文件" }
            Uri.fromFile(target)
        } finally {
            temporary.delete()
        }
    }
}

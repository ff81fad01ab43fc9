/*
 * Wraps two torrent downloaders, qBittorrent's Web API and Transmission's JSON-RPC, behind one set
 * of suspend calls that run on the IO dispatcher and branch on server.kind. Each public call
 * checks its input and then hands off to a per-kind helper. qBittorrent helpers build form bodies
 * and send them through qbCommand or qbRequest; Transmission helpers build a method name plus an
 * arguments object for transmissionRpc. Both routes end in execute, which turns an OkHttp response
 * into an HttpResult or an IOException into DownloaderApiException. Per-server state is kept in
 * two maps keyed by server.id: the qBittorrent login cookie and the Transmission session id. When
 * a 403 or 409 shows either is stale, it is renewed once and the request is sent again.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.TaskDeleteOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Cookies and session ids live only in this instance, so a fresh instance must log in to
 * qBittorrent again and takes one 409 round trip before its first Transmission call succeeds.
 */
class DownloaderApi(context: Context) {
    /**
     * Only readUriBytes and displayFileName use this, to reach the content resolver for a picked
     * torrent file.
     */
    private val appContext = context.applicationContext
    /**
     * retryOnConnectionFailure lets OkHttp silently repeat a request after a connection problem;
     * the 403 and 409 retries below are separate and happen at most once per call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * server.id mapped to a ready-made Cookie header value such as "a=1; b=2", written by
     * ensureQbLogin and read by qbRequest.
     */
    private val qbCookies = mutableMapOf<String, String>()
    /**
     * server.id mapped to the last X-Transmission-Session-Id; filled only after a 409 and sent on
     * every later request to that server.
     */
    private val transmissionSessions = mutableMapOf<String, String>()

    /**
     * Returns a new DownloaderServer built from the downloader's live state. The when has no else
     * branch, so each DownloaderKind needs a branch here and in every other dispatching function.
     */
    suspend fun refresh(server: DownloaderServer): DownloaderServer = withContext(Dispatchers.IO) {
        when (server.kind) {
            DownloaderKind.QBITTORRENT -> refreshQb(server)
            DownloaderKind.TRANSMISSION -> refreshTransmission(server)
        }
    }

    /**
     * If fileUri is non-null it wins over magnet in both helpers. A blank savePath leaves the
     * downloader's default in place. The returned string is a message for display.
     */
    suspend fun addTorrent(
        server: DownloaderServer,
        magnet: String,
        fileUri: Uri?,
        savePath: String,
        paused: Boolean
    ): String = withContext(Dispatchers.IO) {
        // require throws IllegalArgumentException, whereas network and server failures surface as
        // DownloaderApiException.
        require(magnet.isNotBlank() || fileUri != null) { "请输入种子链接或选择种子文件" }
        when (server.kind) {
            DownloaderKind.QBITTORRENT -> addToQb(server, magnet, fileUri, savePath, paused)
            DownloaderKind.TRANSMISSION -> addToTransmission(server, magnet, fileUri, savePath, paused)
        }
    }

    /**
     * DELETE is rejected by both helpers with IllegalStateException; deletion goes through
     * deleteTasks. The message is built only after the command has succeeded.
     */
    suspend fun controlTasks(
        server: DownloaderServer,
        taskIds: List<String>,
        action: DownloaderTaskAction
    ): String = withContext(Dispatchers.IO) {
        require(taskIds.isNotEmpty()) { "没有选中的种子" }
        when (server.kind) {
            DownloaderKind.QBITTORRENT -> controlQbTasks(server, taskIds, action)
            DownloaderKind.TRANSMISSION -> controlTransmissionTasks(server, taskIds, action)
        }
        "${actionLabel(action)}命令已发送"
    }

    suspend fun deleteTasks(
        server: DownloaderServer,
        taskIds: List<String>,
        options: TaskDeleteOptions,
        deleteFileIds: Set<String> = emptySet()
    ): String = withContext(Dispatchers.IO) {
        // Duplicates are removed so that the size comparison below and the count in the message
        // both reflect distinct tasks.
        val uniqueIds = taskIds.distinct()
        require(uniqueIds.isNotEmpty()) { "没有选中的种子" }

        // Any reannounce failure is swallowed so that the delete still runs.
        if (options.reannounceBeforeDelete) {
            runCatching {
                when (server.kind) {
                    DownloaderKind.QBITTORRENT -> controlQbTasks(server, uniqueIds, DownloaderTaskAction.REANNOUNCE)
                    DownloaderKind.TRANSMISSION -> controlTransmissionTasks(server, uniqueIds, DownloaderTaskAction.REANNOUNCE)
                }
            }
        }

        // options.deleteFiles applies to all tasks; otherwise only per-task ids that are actually
        // selected count, and extra ids are dropped.
        val effectiveDeleteFileIds = if (options.deleteFiles) {
            uniqueIds.toSet()
        } else {
            deleteFileIds.intersect(uniqueIds.toSet())
        }
        when {
            // Example: ids [a, b, c] with effective {b} fall to the else branch, which removes [a,
            // c] keeping data and then [b] with its data, in two requests.
            effectiveDeleteFileIds.isEmpty() -> deleteTaskBatch(server, uniqueIds, false)
            effectiveDeleteFileIds.size == uniqueIds.size -> deleteTaskBatch(server, uniqueIds, true)
            else -> {
                deleteTaskBatch(server, uniqueIds.filterNot(effectiveDeleteFileIds::contains), false)
                deleteTaskBatch(server, effectiveDeleteFileIds.toList(), true)
            }
        }
        "已删除 ${uniqueIds.size} 个任务"
    }

    suspend fun editTasks(
        server: DownloaderServer,
        taskIds: List<String>,
        edit: DownloaderTaskEdit
    ): String = withContext(Dispatchers.IO) {
        // Returns a message built from the edit kind's label once the helper has finished without
        // throwing.
        require(taskIds.isNotEmpty()) { "没有选中的种子" }
        when (server.kind) {
            DownloaderKind.QBITTORRENT -> editQbTasks(server, taskIds, edit)
            DownloaderKind.TRANSMISSION -> editTransmissionTasks(server, taskIds, edit)
        }
        "${edit.kind.label}已完成"
    }

    /**
     * Ids are joined with "|", the form the qBittorrent Web API takes for several hashes in one
     * field.
     */
    private fun controlQbTasks(server: DownloaderServer, taskIds: List<String>, action: DownloaderTaskAction) {
        val path = when (action) {
            DownloaderTaskAction.START -> "/api/v2/torrents/resume"
            DownloaderTaskAction.PAUSE -> "/api/v2/torrents/pause"
            DownloaderTaskAction.REANNOUNCE -> "/api/v2/torrents/reannounce"
            DownloaderTaskAction.RECHECK -> "/api/v2/torrents/recheck"
            DownloaderTaskAction.DELETE -> error("删除操作需要 deleteTasks")
        }
        qbCommand(server, path, taskIds.joinToString("|"))
    }

    /**
     * Maps each action onto the matching Transmission RPC method and sends all ids in one call.
     */
    private fun controlTransmissionTasks(server: DownloaderServer, taskIds: List<String>, action: DownloaderTaskAction) {
        val method = when (action) {
            DownloaderTaskAction.START -> "torrent-start"
            DownloaderTaskAction.PAUSE -> "torrent-stop"
            DownloaderTaskAction.REANNOUNCE -> "torrent-reannounce"
            DownloaderTaskAction.RECHECK -> "torrent-verify"
            DownloaderTaskAction.DELETE -> error("删除操作需要 deleteTasks")
        }
        val arguments = JSONObject().put("ids", transmissionIds(taskIds))
        transmissionRpc(server, method, arguments)
    }

    /**
     * Returns early so that no request is ever sent without ids.
     */
    private fun deleteTaskBatch(server: DownloaderServer, taskIds: List<String>, deleteFiles: Boolean) {
        if (taskIds.isEmpty()) return
        when (server.kind) {
            DownloaderKind.QBITTORRENT -> qbCommand(
                server = server,
                path = "/api/v2/torrents/delete",
                hashes = taskIds.joinToString("|"),
                extra = mapOf("deleteFiles" to deleteFiles.toString())
            )
            DownloaderKind.TRANSMISSION -> {
                val arguments = JSONObject()
                    .put("ids", transmissionIds(taskIds))
                    .put("delete-local-data", deleteFiles)
                transmissionRpc(server, "torrent-remove", arguments)
            }
        }
    }

    /**
     * All hashes share one request per endpoint. CATEGORY and LIMIT each need two requests in a
     * fixed order.
     */
    private fun editQbTasks(server: DownloaderServer, taskIds: List<String>, edit: DownloaderTaskEdit) {
        val hashes = taskIds.joinToString("|")
        when (edit.kind) {
            DownloaderTaskEditKind.PATH -> qbCommand(
                server,
                "/api/v2/torrents/setLocation",
                hashes,
                mapOf("location" to edit.value.trim())
            )
            DownloaderTaskEditKind.CATEGORY -> {
                // createCategory must come before setCategory, because setting a category that
                // does not exist fails on the qBittorrent side.
                val category = edit.value.trim()
                // 409 means the category already exists
                qbCommand(
                    server = server,
                    path = "/api/v2/torrents/createCategory",
                    hashes = "",
                    extra = mapOf("category" to category),
                    ignoredCodes = setOf(409)
                )
                qbCommand(
                    server = server,
                    path = "/api/v2/torrents/setCategory",
                    hashes = hashes,
                    extra = mapOf("category" to category)
                )
            }
            // A blank value picks removeTags with an empty tags field; otherwise the trimmed
            // comma-separated text goes to addTags unchanged.
            DownloaderTaskEditKind.TAGS -> qbCommand(
                server = server,
                path = if (edit.value.isBlank()) "/api/v2/torrents/removeTags" else "/api/v2/torrents/addTags",
                hashes = hashes,
                extra = mapOf("tags" to edit.value.trim())
            )
            // edit.value is the download limit and edit.secondaryValue the upload limit, both in
            // KiB/s and converted by limitBytes.
            DownloaderTaskEditKind.LIMIT -> {
                qbCommand(
                    server = server,
                    path = "/api/v2/torrents/setDownloadLimit",
                    hashes = hashes,
                    extra = mapOf("limit" to limitBytes(edit.value))
                )
                qbCommand(
                    server = server,
                    path = "/api/v2/torrents/setUploadLimit",
                    hashes = hashes,
                    extra = mapOf("limit" to limitBytes(edit.secondaryValue))
                )
            }
        }
    }

    /**
     * Builds one arguments object that gets the kind-specific fields. PATH returns after its own
     * call, and every other kind ends in one torrent-set call.
     */
    private fun editTransmissionTasks(server: DownloaderServer, taskIds: List<String>, edit: DownloaderTaskEdit) {
        val arguments = JSONObject().put("ids", transmissionIds(taskIds))
        when (edit.kind) {
            DownloaderTaskEditKind.PATH -> {
                // A move has its own method: torrent-set has no download-dir
                transmissionRpc(server, "torrent-set-location", arguments.put("location", edit.value.trim()).put("move", true))
                return
            }
            // Categories and tags both become Transmission labels, and the list replaces the
            // existing labels. Example: "a, b,,c" becomes ["a","b","c"]; a blank value sends an
            // empty array.
            DownloaderTaskEditKind.CATEGORY, DownloaderTaskEditKind.TAGS -> {
                val labels = edit.value.split(',')
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                arguments.put("labels", JSONArray(labels))
            }
            // Unlike limitBytes, Transmission gets KiB/s directly, with a separate on/off flag.
            // Example: "50" and "x" give downloadLimited true and 50, then uploadLimited false and
            // 0.
            DownloaderTaskEditKind.LIMIT -> {
                val downloadKb = edit.value.trim().toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                val uploadKb = edit.secondaryValue.trim().toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                arguments
                    .put("downloadLimited", downloadKb > 0)
                    .put("downloadLimit", downloadKb)
                    .put("uploadLimited", uploadKb > 0)
                    .put("uploadLimit", uploadKb)
            }
        }
        transmissionRpc(server, "torrent-set", arguments)
    }

    // Transmission reads a string id as a hash, so the numeric ids go out as numbers
    private fun transmissionIds(taskIds: List<String>) = JSONArray(taskIds.map { it.toIntOrNull() ?: it })

    // Converts a KiB/s value to bytes/s; 0 or invalid input means "no limit" (-1)
    private fun limitBytes(value: String): String {
        // Negative and unparsable input both fall to 0 here.
        val kb = value.trim().toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        // Example: "250" becomes "256000", while "0", "-5" and "abc" all become "-1".
        return if (kb == 0L) "-1" else (kb * 1024L).toString()
    }

    /**
     * Sends one POST form and throws DownloaderApiException unless the final status is 2xx or
     * listed in ignoredCodes. Any status, including a second 403, can be ignored this way.
     */
    internal fun qbCommand(
        server: DownloaderServer,
        path: String,
        hashes: String,
        extra: Map<String, String> = emptyMap(),
        ignoredCodes: Set<Int> = emptySet()
    ) {
        // The form is built once and reused for the retry, so both attempts send identical fields.
        val form = FormBody.Builder().apply {
            if (hashes.isNotBlank()) add("hashes", hashes)
            extra.forEach { (key, value) -> add(key, value) }
        }.build()
        var result = qbRequest(server, path, form)
        // Session expired: log in again and retry once
        if (result.code == 403) {
            ensureQbLogin(server, force = true)
            result = qbRequest(server, path, form)
        }
        // ignoredCodes is checked only against the last response, after any re-login.
        if (result.code !in ignoredCodes) result.requireSuccess()
    }

    /**
     * Supplies the verb used in controlTasks' confirmation message.
     */
    private fun actionLabel(action: DownloaderTaskAction): String = when (action) {
        DownloaderTaskAction.START -> "开始"
        DownloaderTaskAction.PAUSE -> "暂停"
        DownloaderTaskAction.REANNOUNCE -> "重新汇报"
        DownloaderTaskAction.RECHECK -> "重新校验"
        DownloaderTaskAction.DELETE -> "删除"
    }

    /**
     * Login, version, transfer info and the torrent list must all succeed or the refresh throws.
     * Main data and preferences fall back to empty values on any failure.
     */
    private fun refreshQb(server: DownloaderServer): DownloaderServer {
        ensureQbLogin(server)
        val version = qbText(server, "/api/v2/app/version")
        val transfer = qbJson(server, "/api/v2/transfer/info")
        val serverState = runCatching {
            // rid=0 asks the sync endpoint for a full snapshot rather than a diff against an
            // earlier response.
            qbJson(server, "/api/v2/sync/maindata?rid=0").optJSONObject("server_state") ?: JSONObject()
        }.getOrDefault(JSONObject())
        // A missing free_space_on_disk reads as -1, which triggers the separate lookup through the
        // save path.
        if (serverState.optLong("free_space_on_disk", -1L) < 0L) {
            resolveQbFreeSpace(server, serverState)?.let { serverState.put("free_space_on_disk", it) }
        }
        // Newest torrents come first, by added time in descending order.
        val torrents = qbJsonArray(server, "/api/v2/torrents/info?sort=added_on&reverse=true")
        val defaultSavePath = runCatching { qbJson(server, "/api/v2/app/preferences").optString("save_path") }.getOrDefault("")
        // A blank version string is shown as "Web API".
        return parseQbServer(server, version.ifBlank { "Web API" }, transfer, serverState, torrents, defaultSavePath)
    }

    private fun refreshTransmission(server: DownloaderServer): DownloaderServer {
        // torrent-get returns only the fields named here, so any torrent property the parser reads
        // has to appear in this list.
        val fields = JSONArray(
            listOf(
                "id", "name", "status", "percentDone", "addedDate", "totalSize", "completedEver",
                "downloadedEver", "uploadedEver", "rateDownload", "rateUpload", "uploadRatio", "labels",
                "downloadDir", "peersSendingTo", "peersGettingFrom", "eta", "trackerStats"
            )
        )

        // session-get and session-stats must succeed. Free space is looked up only when
        // download-dir is non-blank, and any failure there gives 0.
        val session = transmissionRpc(server, "session-get")
        val sessionStats = transmissionRpc(server, "session-stats")
        val defaultSavePath = session.optString("download-dir").takeIf { it.isNotBlank() }
        val freeSpace = defaultSavePath?.let { path ->
            runCatching {
                transmissionRpc(
                    server,
                    "free-space",
                    JSONObject().put("path", path)
                ).optLong("size-bytes", 0L)
            }.getOrDefault(0L)
        } ?: 0L
        // A response without a torrents array is treated as an empty list.
        val torrents = transmissionRpc(server, "torrent-get", JSONObject().put("fields", fields)).optJSONArray("torrents") ?: JSONArray()
        return parseTransmissionServer(server, session, sessionStats, torrents, freeSpace)
    }

    /**
     * A file is sent as a multipart part named "torrents"; a magnet or URL goes in the urls field
     * of a plain form. Either body is reused unchanged for the 403 retry.
     */
    private fun addToQb(
        server: DownloaderServer,
        magnet: String,
        fileUri: Uri?,
        savePath: String,
        paused: Boolean
    ): String {
        // Makes sure a cookie exists before the first request, so the add normally succeeds on its
        // first attempt.
        ensureQbLogin(server)
        val normalizedSavePath = savePath.takeIf { it.isNotBlank() }
        val body = if (fileUri != null) {
            val bytes = readUriBytes(fileUri)
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "torrents",
                    displayFileName(fileUri),
                    bytes.toRequestBody(TORRENT_MEDIA_TYPE)
                )
                .addFormDataPart("paused", paused.toString())
                .apply { normalizedSavePath?.let { addFormDataPart("savepath", it) } }
                .build()
        } else {
            FormBody.Builder()
                .add("urls", magnet.trim())
                .add("paused", paused.toString())
                .apply { normalizedSavePath?.let { add("savepath", it) } }
                .build()
        }

        var result = qbRequest(server, "/api/v2/torrents/add", body)
        if (result.code == 403) {
            ensureQbLogin(server, force = true)
            result = qbRequest(server, "/api/v2/torrents/add", body)
        }
        // A 2xx response still counts as a failure when its body contains "fail" in any letter
        // case.
        if (result.code !in 200..299 || result.body.contains("fail", ignoreCase = true)) {
            throw DownloaderApiException("添加种子失败 (HTTP ${result.code})")
        }
        return "已添加到 ${server.name}"
    }

    private fun addToTransmission(
        server: DownloaderServer,
        magnet: String,
        fileUri: Uri?,
        savePath: String,
        paused: Boolean
    ): String {
        // paused is always sent, and download-dir only when a save path was given.
        val arguments = JSONObject()
            .put("paused", paused)
            .apply { if (savePath.isNotBlank()) put("download-dir", savePath) }
        if (fileUri != null) {
            // The torrent bytes are Base64 encoded with NO_WRAP, so the JSON string carries no
            // line breaks.
            arguments.put(
                "metainfo",
                Base64.encodeToString(readUriBytes(fileUri), Base64.NO_WRAP)
            )
        } else {
            arguments.put("filename", magnet.trim())
        }
        val response = transmissionRpc(server, "torrent-add", arguments)
        // A duplicate torrent is reported in the same way as a new one and returns its name, so
        // adding it again does not throw.
        val added = response.optJSONObject("torrent-added") ?: response.optJSONObject("torrent-duplicate")
        val name = added?.optString("name").orEmpty()
        return if (name.isBlank()) "已添加到 ${server.name}" else name
    }

    /**
     * Does nothing while a non-blank cookie is cached, unless force is set. The login request
     * itself is sent without the cookie.
     */
    internal fun ensureQbLogin(server: DownloaderServer, force: Boolean = false) {
        if (!force && !qbCookies[server.id].isNullOrBlank()) return
        val body = FormBody.Builder()
            .add("username", server.username)
            .add("password", server.password)
            .build()
        val result = qbRequest(
            server = server,
            path = "/api/v2/auth/login",
            body = body,
            includeCookie = false
        )
        // Success needs a 2xx status and a body that is exactly "Ok." after trimming, since
        // Regex.matches tests the whole string.
        if (result.code !in 200..299 || !Regex("Ok\\.").matches(result.body.trim())) {
            qbCookies.remove(server.id)
            throw DownloaderApiException("qBittorrent 登录失败，请检查用户名和密码")
        }
        // When the response sets no cookies, any previously cached cookie for this server stays in
        // place, even after a forced login.
        result.setCookies
            .joinToString("; ")
            .takeIf { it.isNotBlank() }
            ?.let { qbCookies[server.id] = it }
    }

    /**
     * Issues a GET. On a 403 it logs in again and retries once; any other non-2xx status, or a
     * second failure, throws with the status code as the message.
     */
    internal fun qbText(server: DownloaderServer, path: String): String {
        val first = qbRequest(server, path)
        return if (first.code == 403) {
            ensureQbLogin(server, force = true)
            qbRequest(server, path).requireSuccess().body
        } else {
            first.requireSuccess().body
        }
    }

    /**
     * A body that is not valid JSON throws org.json.JSONException rather than
     * DownloaderApiException.
     */
    internal fun qbJson(server: DownloaderServer, path: String): JSONObject = JSONObject(qbText(server, path))

    internal fun qbJsonArray(server: DownloaderServer, path: String): JSONArray = JSONArray(qbText(server, path))

    /**
     * Returns null on any failure, either reading preferences or sending the request. When a value
     * is found it is also written into serverState.
     */
    private fun resolveQbFreeSpace(server: DownloaderServer, serverState: JSONObject): Long? {
        val savePath = runCatching { qbJson(server, "/api/v2/app/preferences").optString("save_path") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: return null

        val result = runCatching {
            qbRequest(
                server = server,
                path = "/api/v2/app/getFreeSpaceAtPathAction",
                body = FormBody.Builder().add("path", savePath).build()
            )
        }.getOrNull() ?: return null
        if (result.code !in 200..299) return null
        return parseQbFreeSpace(result.body)?.also {
            serverState.put("free_space_on_disk", it)
        }
    }

    // Accepts either a plain number or a JSON object with one of the known size keys
    private fun parseQbFreeSpace(body: String): Long? {
        val trimmed = body.trim()
        if (trimmed.isBlank()) return null
        trimmed.toLongOrNull()?.let { return it.coerceAtLeast(0L) }
        val json = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
        return listOf("free_space_on_disk", "free_space", "size-bytes", "size_bytes")
            .firstNotNullOfOrNull { key ->
                if (json.has(key) && json.optLong(key, -1L) >= 0L) json.optLong(key, -1L) else null
            }
    }

    /**
     * The payload is built once so that the retry resends the same JSON. A 2xx response must also
     * carry result "success", in any letter case, or it throws with the server's result text. The
     * arguments object is returned, or an empty one.
     */
    private fun transmissionRpc(
        server: DownloaderServer,
        method: String,
        arguments: JSONObject = JSONObject()
    ): JSONObject {
        val payload = JSONObject()
            .put("method", method)
            .put("arguments", arguments)
        var result = transmissionRequest(server, payload)
        // Transmission answers 409 with a fresh session id; store it and retry once
        if (result.code == 409) {
            // Header names are compared ignoring case, so the session id is found however the
            // name's letters are cased.
            val sessionId = result.headers.entries
                .firstOrNull { it.key.equals("X-Transmission-Session-Id", ignoreCase = true) }
                ?.value
                .orEmpty()
            if (sessionId.isBlank()) {
                throw DownloaderApiException("Transmission 缺少会话标识")
            }
            transmissionSessions[server.id] = sessionId
            result = transmissionRequest(server, payload)
        }
        result.requireSuccess()
        val json = runCatching { JSONObject(result.body) }.getOrElse {
            throw DownloaderApiException("Transmission 返回格式无效")
        }
        if (!json.optString("result").equals("success", ignoreCase = true)) {
            throw DownloaderApiException(json.optString("result", ""))
        }
        return json.optJSONObject("arguments") ?: JSONObject()
    }

    /**
     * Posts the JSON payload to the URL produced by transmissionRpcUrl. Basic auth is added only
     * when a username or password is non-blank, and the session header only once a 409 has
     * supplied one.
     */
    private fun transmissionRequest(
        server: DownloaderServer,
        payload: JSONObject
    ): HttpResult {
        val request = Request.Builder()
            .url(transmissionRpcUrl(server.url))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .apply {
                transmissionSessions[server.id]?.let { header("X-Transmission-Session-Id", it) }
                if (server.username.isNotBlank() || server.password.isNotBlank()) {
                    header("Authorization", Credentials.basic(server.username, server.password))
                }
            }
            .build()
        return execute(request)
    }

    internal fun qbRequest(
        server: DownloaderServer,
        path: String,
        body: RequestBody? = null,
        includeCookie: Boolean = true
    ): HttpResult {
        val request = Request.Builder()
            .url(server.url.trimEnd(*charArrayOf()) + path)
            .header("Accept", "application/json, text/plain, */*")
            .header("User-Agent", "")
            .apply {
                val origin = Uri.parse(server.url)
                    .run { authority?.let { "$scheme://$it" } }
                    ?.takeIf { it.isNotBlank() }
                // When the URL has no authority, origin is null and neither the Origin nor the
                // Referer header is sent.
                if (origin != null) {
                    header("Origin", origin)
                    header("Referer", server.url.trimEnd(*charArrayOf()) + "/")
                }
                if (body == null) get() else post(body)
                // Login calls pass includeCookie false, so a stale cookie is not sent along with
                // the credentials.
                if (includeCookie) qbCookies[server.id]?.let { header("Cookie", it) }
            }
            .build()
        return execute(request)
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8. Repeated headers are joined with
     * "; ", and each Set-Cookie value is cut to its name=value part, so "a=1; Path=/" becomes
     * "a=1". Only IOException is converted into DownloaderApiException.
     */
    private fun execute(request: Request): HttpResult = try {
        client.newCall(request).execute().use { response ->
            val bytes = response.body?.bytes() ?: ByteArray(0)
            HttpResult(
                code = response.code,
                body = String(bytes, Charsets.UTF_8),
                bytes = bytes,
                headers = response.headers.toMultimap().mapValues { (_, values) -> values.joinToString("; ") },
                setCookies = response.headers
                    .values("Set-Cookie")
                    .map { it.substringBefore(';') }
            )
        }
    } catch (error: IOException) {
        throw DownloaderApiException(error.message ?: "")
    }

    /**
     * The whole stream is read before the size is compared with MAX_TORRENT_BYTES. A null stream
     * from the resolver throws DownloaderApiException.
     */
    private fun readUriBytes(uri: Uri): ByteArray {
        val stream = appContext.contentResolver.openInputStream(uri)
            ?: throw DownloaderApiException("无法读取种子文件")
        val bytes = stream.use { it.readBytes() }
        if (bytes.size > MAX_TORRENT_BYTES) throw DownloaderApiException("种子文件不能超过 30 MB")
        return bytes
    }

    /**
     * Falls back to "upload.torrent" when the query fails, returns no row, or gives a blank name.
     */
    private fun displayFileName(uri: Uri): String {
        val name = runCatching {
            appContext.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()
        return name?.takeIf { it.isNotBlank() } ?: "upload.torrent"
    }

    /**
     * When constructed directly, bytes defaults to the UTF-8 encoding of body; execute fills every
     * field from the real response.
     */
    data class HttpResult(
        val code: Int,
        val body: String,
        val bytes: ByteArray = body.toByteArray(Charsets.UTF_8),
        val headers: Map<String, String> = emptyMap(),
        val setCookies: List<String> = emptyList()
    ) {
        /**
         * Throws with only the numeric status as the message, for example "404"; otherwise returns
         * this so calls can be chained.
         */
        fun requireSuccess(): HttpResult {
            if (code !in 200..299) throw DownloaderApiException("$code")
            return this
        }
    }

    private companion object {
        /**
         * 30 × 1024 × 1024 = 31457280 bytes, the upper bound checked in readUriBytes.
         */
        const val MAX_TORRENT_BYTES = 30 * 1024 * 1024

        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val TORRENT_MEDIA_TYPE = "application/x-bittorrent".toMediaType()
    }
}

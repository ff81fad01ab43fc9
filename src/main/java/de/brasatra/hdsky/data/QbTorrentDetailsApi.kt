/*
 * Loads and edits a single qBittorrent torrent through extension functions on DownloaderApi. The
 * public functions switch to Dispatchers.IO before doing any work. loadQbTorrentDetails needs the
 * torrents/info lookup to succeed. It then gathers properties, trackers, peers, files, categories,
 * tags and app preferences, and any of these that fail fall back to empty JSON. The results are
 * merged into one QbTorrentDetails, with per-field fallbacks between sources. The setters post
 * form commands either through qbCommand or through qbCommandByHash. qbCommandByHash puts the hash
 * in the form body and retries once after a forced re-login when the server answers 403.
 */
package de.brasatra.hdsky.data

import android.net.Uri

import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.QbFile
import de.brasatra.hdsky.model.QbPeer
import de.brasatra.hdsky.model.QbTorrentDetails
import de.brasatra.hdsky.model.QbTracker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * qBittorrent 单种详情扩展能力。
 */

/**
 * 读取 qBittorrent 单种详情数据。
 * 字段从主信息、属性和额外 API 中合并返回。
 */
suspend fun DownloaderApi.loadQbTorrentDetails(
    server: DownloaderServer,
    hash: String
): QbTorrentDetails = withContext(Dispatchers.IO) {
    // Non-qBittorrent servers are rejected with IllegalArgumentException before any login or
    // request is made.
    require(server.kind == DownloaderKind.QBITTORRENT) { "当前详情工具窗仅支持 qBittorrent" }
    ensureQbLogin(server)
    // The hash is encoded once and reused in every query string below.
    val encodedHash = Uri.encode(hash)
    // This is the only lookup whose failure ends the call. An empty result array makes
    // optJSONObject(0) return null, which becomes a DownloaderApiException.
    val torrent = qbJsonArray(server, "/api/v2/torrents/info?hashes=$encodedHash")
        .optJSONObject(0) ?: throw DownloaderApiException("找不到对应的 qBittorrent 种子")
    // Each auxiliary request is wrapped in runCatching, so a failed endpoint leaves an empty
    // object or array and its fields take their defaults instead of failing the whole load.
    val properties = runCatching {
        qbJson(server, "/api/v2/torrents/properties?hash=$encodedHash")
    }.getOrElse { JSONObject() }
    val trackers = runCatching {
        qbJsonArray(server, "/api/v2/torrents/trackers?hash=$encodedHash")
    }.getOrElse { JSONArray() }.toTrackers()
    val peers = runCatching {
        // rid=0 asks qBittorrent's sync API for a full snapshot rather than a delta, so the peer
        // list is complete on every load.
        qbJson(server, "/api/v2/sync/torrentPeers?hash=$encodedHash&rid=0")
    }.getOrElse { JSONObject() }.toPeers()
    val files = runCatching {
        qbJsonArray(server, "/api/v2/torrents/files?hash=$encodedHash")
    }.getOrElse { JSONArray() }.toQbFiles()
    val categories = runCatching {
        qbJson(server, "/api/v2/torrents/categories")
    }.getOrElse { JSONObject() }.keys().asSequence().toList().sorted()
    val tags = runCatching {
        qbJsonArray(server, "/api/v2/torrents/tags")
    }.getOrElse { JSONArray() }.toStringList()
    val appPreferences = runCatching {
        qbJson(server, "/api/v2/app/preferences")
    }.getOrElse { JSONObject() }
    // Candidate paths are ordered as the torrent's own path, then the default save path, then the
    // temp path, then scan directory keys. Blanks are dropped and distinct keeps the first copy.
    // Example: "/dl", "/dl" and "" give ["/dl"].
    val savePaths = (
        listOf(
            torrent.optString("save_path"),
            appPreferences.optString("save_path"),
            appPreferences.optString("temp_path")
        ) + appPreferences.optJSONObject("scan_dirs")?.keys()?.asSequence().orEmpty()
        )
        .filter { it.isNotBlank() }
        .distinct()
    // `seeding_time_limit` wins and `max_seeding_time` is only the fallback, with -2 when both are
    // absent. qBittorrent counts both in minutes; -2 and -1 are its "global" and "no limit".
    val seedingTimeLimit = torrent.optLong(
        "seeding_time_limit",
        torrent.optLong("max_seeding_time", -2L)
    )
    // Fields that exist in both responses read one source and use the other as the opt default,
    // which applies only when the first key is missing. savePath and ratio prefer the torrent
    // object, while sizes and totals prefer properties. completed compares the unclamped progress
    // with 0.999, so 0.9995 counts as done.
    QbTorrentDetails(
        hash = torrent.optString("hash", hash),
        name = torrent.optString("name", "未命名任务"),
        savePath = torrent.optString("save_path", properties.optString("save_path")),
        category = torrent.optString("category"),
        tags = torrent.optString("tags"),
        magnetUri = torrent.optString("magnet_uri"),
        comment = properties.optString("comment"),
        progress = torrent.optDouble("progress", 0.0).toFloat().coerceIn(0f, 1f),
        completed = torrent.optDouble("progress", 0.0) >= 0.999,
        totalSize = properties.optLong("total_size", torrent.optLong("total_size", 0L)),
        selectedSize = torrent.optLong("size", 0L),
        downloaded = properties.optLong("total_downloaded", torrent.optLong("downloaded", 0L)),
        uploaded = properties.optLong("total_uploaded", torrent.optLong("uploaded", 0L)),
        wasted = properties.optLong("total_wasted", 0L),
        ratio = torrent.optDouble("ratio", properties.optDouble("share_ratio", 0.0)).toFloat(),
        addedAtSeconds = torrent.optLong("added_on", properties.optLong("addition_date", 0L)),
        completedAtSeconds = torrent.optLong("completion_on", properties.optLong("completion_date", 0L)),
        lastActivitySeconds = torrent.optLong("last_activity", properties.optLong("last_seen", 0L)),
        activeTimeSeconds = properties.optLong("time_elapsed", 0L),
        seedingTimeSeconds = torrent.optLong("seeding_time", properties.optLong("seeding_time", 0L)),
        etaSeconds = torrent.optLong("eta", properties.optLong("eta", -1L)),
        pieceSize = properties.optLong("piece_size", 0L),
        connectionCount = properties.optInt("nb_connections", 0),
        connectionLimit = properties.optInt("nb_connections_limit", 0),
        peersTotal = properties.optInt("peers_total", torrent.optInt("num_incomplete", 0)),
        seedsTotal = properties.optInt("seeds_total", torrent.optInt("num_complete", 0)),
        reannounceSeconds = properties.optLong("reannounce", torrent.optLong("reannounce", -1L)),
        downloadLimit = properties.optLong("dl_limit", torrent.optLong("dl_limit", 0L)),
        uploadLimit = properties.optLong(
            "up_limit",
            torrent.optLong("up_limit", 0L)
        ),
        autoManagement = torrent.optBoolean("auto_tmm", false),
        forceStart = torrent.optBoolean("force_start", false),
        sequentialDownload = torrent.optBoolean("seq_dl", false),
        firstLastPiecePriority = torrent.optBoolean("f_l_piece_prio", false),
        superSeeding = torrent.optBoolean("super_seeding", false),
        ratioLimit = torrent.optDouble("ratio_limit", torrent.optDouble("max_ratio", -2.0)),
        seedingTimeLimitMinutes = seedingTimeLimit,
        inactiveSeedingTimeLimitMinutes = torrent.optLong("inactive_seeding_time_limit", -2L),
        queuePosition = torrent.optInt("priority", -1),
        availablePaths = savePaths,
        availableCategories = categories,
        availableTags = tags,
        privateTorrent = torrent.optBoolean("isPrivate", false),
        trackers = trackers,
        peers = peers,
        files = files
    )
}

/**
 * 设置 qBittorrent 开关类选项。
 */
suspend fun DownloaderApi.setQbTorrentOption(
    server: DownloaderServer,
    hash: String,
    option: QbTorrentOption,
    enabled: Boolean
): Unit = withContext(Dispatchers.IO) {
    // The when is exhaustive over QbTorrentOption, so a new option will not compile until it gets
    // a path here.
    val path = when (option) {
        QbTorrentOption.AUTO_MANAGEMENT -> "/api/v2/torrents/setAutoManagement"
        QbTorrentOption.SEQUENTIAL_DOWNLOAD -> "/api/v2/torrents/toggleSequentialDownload"
        QbTorrentOption.FIRST_LAST_PIECE -> "/api/v2/torrents/toggleFirstLastPiecePrio"
        QbTorrentOption.SUPER_SEEDING -> "/api/v2/torrents/setSuperSeeding"
    }
    // Only the two set endpoints take an explicit value: setAutoManagement reads "enable" and
    // setSuperSeeding reads "value".
    if (option == QbTorrentOption.AUTO_MANAGEMENT ||
        option == QbTorrentOption.SUPER_SEEDING
    ) {
        qbCommand(
            server,
            path,
            hash,
            mapOf(
                (if (option == QbTorrentOption.AUTO_MANAGEMENT) "enable" else "value") to
                    enabled.toString()
            )
        )
    } else {
        // The toggle endpoints receive no value, so `enabled` is not sent and the server inverts
        // whatever state the torrent currently has.
        qbCommand(server, path, hash)
    }
}

/**
 * 重命名 qBittorrent 中的种子。
 */
suspend fun DownloaderApi.renameQbTorrent(
    server: DownloaderServer,
    hash: String,
    name: String
) = withContext(Dispatchers.IO) {
    // Blank names are rejected before any request. The name is trimmed and sent in the form body
    // together with the hash.
    require(name.isNotBlank()) { "种子名称不能为空" }
    qbCommandByHash(
        server,
        "/api/v2/torrents/rename",
        hash,
        mapOf("name" to name.trim())
    )
}

/**
 * 修改 qBittorrent 任务保存位置。
 */
suspend fun DownloaderApi.setQbTorrentLocation(
    server: DownloaderServer,
    hash: String,
    path: String
): Unit = withContext(Dispatchers.IO) {
    // The path is trimmed before sending, and a blank path fails here without contacting the
    // server.
    require(path.isNotBlank()) { "保存路径不能为空" }
    qbCommand(server, "/api/v2/torrents/setLocation", hash, mapOf("location" to path.trim()))
}

/**
 * 设置种子分类；必要时先创建分类。
 */
suspend fun DownloaderApi.setQbTorrentCategory(
    server: DownloaderServer,
    hash: String,
    category: String
): Unit = withContext(Dispatchers.IO) {
    // A blank category trims to "", which skips creation, and setCategory then sends an empty
    // category.
    val normalized = category.trim()
    if (normalized.isNotBlank()) {
        // Creation is sent with an empty hash and runs before setCategory, so the category exists
        // by the time it is assigned.
        qbCommand(
            server,
            "/api/v2/torrents/createCategory",
            "",
            mapOf("category" to normalized),
            setOf(409)
        )
    }
    qbCommand(server, "/api/v2/torrents/setCategory", hash, mapOf("category" to normalized))
}

/**
 * 同步 qBittorrent 标签差异。
 * 新增和删除分别提交。
 */
suspend fun DownloaderApi.setQbTorrentTags(
    server: DownloaderServer,
    hash: String,
    tags: String
) = withContext(Dispatchers.IO) {
    // The torrent's current tags are read fresh from the server, so the diff is computed against
    // server state rather than the cached details.
    ensureQbLogin(server)
    val encodedHash = Uri.encode(hash)
    // If this read fails the current set is empty, so every desired tag is sent to addTags and
    // nothing is removed.
    val currentTags = runCatching {
        qbJsonArray(server, "/api/v2/torrents/info?hashes=$encodedHash")
            .optJSONObject(0)
            ?.optString("tags")
            .orEmpty()
            .split(',', '，')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }.getOrDefault(emptySet())
    // Both ASCII and full-width commas separate tags. Example: current {a, b} with input "b，c"
    // gives removed {a} and added {c}, so tag b is left untouched.
    val desired = tags.split(',', '，')
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toSet()
    val removed = currentTags - desired
    val added = desired - currentTags
    // Removals go out before additions, and an empty set sends no request at all.
    if (removed.isNotEmpty()) {
        qbCommand(
            server,
            "/api/v2/torrents/removeTags",
            hash,
            mapOf("tags" to removed.joinToString(","))
        )
    }
    if (added.isNotEmpty()) {
        qbCommand(
            server,
            "/api/v2/torrents/addTags",
            hash,
            mapOf("tags" to added.joinToString(","))
        )
    }
}

/**
 * 设置当前种子的上传/下载限速。
 */
suspend fun DownloaderApi.setQbTorrentLimits(
    server: DownloaderServer,
    hash: String,
    downloadKbps: Long,
    uploadKbps: Long
): Unit = withContext(Dispatchers.IO) {
    // The two limits are separate requests, so if the first throws the upload limit is never sent.
    // toQbLimit turns 0 or a negative value into "-1" and multiplies anything else by 1024, so 500
    // becomes "512000".
    qbCommand(
        server,
        "/api/v2/torrents/setDownloadLimit",
        hash,
        mapOf("limit" to downloadKbps.toQbLimit())
    )
    qbCommand(
        server,
        "/api/v2/torrents/setUploadLimit",
        hash,
        mapOf("limit" to uploadKbps.toQbLimit())
    )
}

/**
 * 设置 qBittorrent 分享率和做种时间限制。
 */
suspend fun DownloaderApi.setQbShareLimits(
    server: DownloaderServer,
    hash: String,
    ratioLimit: Double,
    seedingTimeLimitMinutes: Long,
    inactiveSeedingTimeLimitMinutes: Long
): Unit = withContext(Dispatchers.IO) {
    // qBittorrent takes the time limits in minutes, as given; negative values are its "global" and
    // "no limit". The ratio is sent as `Double.toString`, so 2 becomes "2.0".
    qbCommand(
        server,
        "/api/v2/torrents/setShareLimits",
        hash,
        mapOf(
            "ratioLimit" to ratioLimit.toString(),
            "seedingTimeLimit" to seedingTimeLimitMinutes.toString(),
            "inactiveSeedingTimeLimit" to inactiveSeedingTimeLimitMinutes.toString()
        )
    )
}

/**
 * 打开或关闭 qBittorrent 强制做种。
 */
suspend fun DownloaderApi.setQbForceStart(
    server: DownloaderServer,
    hash: String,
    enabled: Boolean
): Unit = withContext(Dispatchers.IO) {
    // enabled.toString() sends the literal "true" or "false".
    qbCommand(
        server,
        "/api/v2/torrents/setForceStart",
        hash,
        mapOf("value" to enabled.toString())
    )
}

/**
 * 调整 qBittorrent 队列位置。
 */
suspend fun DownloaderApi.adjustQbQueue(
    server: DownloaderServer,
    hash: String,
    action: String
): Unit = withContext(Dispatchers.IO) {
    // Only the exact uppercase actions are recognised, and any other string throws
    // IllegalStateException through error().
    val path = when (action) {
        "UP" -> "/api/v2/torrents/increasePrio"
        "DOWN" -> "/api/v2/torrents/decreasePrio"
        "TOP" -> "/api/v2/torrents/topPrio"
        "BOTTOM" -> "/api/v2/torrents/bottomPrio"
        else -> error("未知队列操作")
    }
    qbCommand(server, path, hash)
}

/**
 * 导出种子文件。
 */
suspend fun DownloaderApi.exportQbTorrent(
    server: DownloaderServer,
    hash: String
): ByteArray = withContext(Dispatchers.IO) {
    ensureQbLogin(server)
    val path = "/api/v2/torrents/export?hash=${Uri.encode(hash)}"
    // The export is a GET with the hash in the query string. After a 403 the login is forced and
    // the same path is requested once more.
    var response = qbRequest(server, path)
    if (response.code == 403) {
        ensureQbLogin(server, true)
        response = qbRequest(server, path)
    }
    // A second 403 or any other failure reaches requireSuccess. On success the body bytes are
    // returned.
    response.requireSuccess().bytes
}

/**
 * 设置单个或多个文件优先级。
 * 多个 fileIndexes 会用 | 拼接成 qBittorrent 期望的格式。
 */
suspend fun DownloaderApi.setQbFilePriority(
    server: DownloaderServer,
    hash: String,
    fileIndexes: List<Int>,
    priority: Int
) = withContext(Dispatchers.IO) {
    // An empty selection is rejected. Indexes are deduplicated in first-seen order, so [3, 1, 3]
    // becomes "3|1", and the priority is clamped, so 9 becomes "7".
    require(fileIndexes.isNotEmpty()) { "请选择文件" }
    qbCommandByHash(
        server = server,
        path = "/api/v2/torrents/filePrio",
        hash = hash,
        extra = mapOf(
            "id" to fileIndexes.distinct().joinToString("|"),
            "priority" to priority.coerceIn(0, 7).toString()
        )
    )
}

/**
 * 添加 Tracker。
 */
suspend fun DownloaderApi.addQbTrackers(
    server: DownloaderServer,
    hash: String,
    urls: String
) = withContext(Dispatchers.IO) {
    require(urls.isNotBlank()) { "请输入 Tracker 地址" }
    // The input is only trimmed, so several URLs in one string reach the server with their
    // separators unchanged.
    qbCommandByHash(server, "/api/v2/torrents/addTrackers", hash, mapOf("urls" to urls.trim()))
}

/**
 * 编辑指定 Tracker。
 */
suspend fun DownloaderApi.editQbTracker(
    server: DownloaderServer,
    hash: String,
    url: String,
    newUrl: String
) = withContext(Dispatchers.IO) {
    require(url.isNotBlank() && newUrl.isNotBlank()) { "Tracker 地址不能为空" }
    // Unlike addQbTrackers, both URLs are sent untrimmed, so the original URL has to match the
    // server's text exactly.
    qbCommandByHash(
        server = server,
        path = "/api/v2/torrents/editTracker",
        hash = hash,
        extra = mapOf("origUrl" to url, "newUrl" to newUrl)
    )
}

/**
 * 删除指定 Tracker。
 */
suspend fun DownloaderApi.removeQbTracker(
    server: DownloaderServer,
    hash: String,
    url: String
) = withContext(Dispatchers.IO) {
    require(url.isNotBlank()) { "Tracker 地址不能为空" }
    // Only the one URL passed in is sent, not a list.
    qbCommandByHash(server, "/api/v2/torrents/removeTrackers", hash, mapOf("urls" to url))
}

/**
 * 向 qBittorrent 发送需要在 body 中携带 hash 的命令。
 * 403 时会重登一次。
 */
private fun DownloaderApi.qbCommandByHash(
    server: DownloaderServer,
    path: String,
    hash: String,
    extra: Map<String, String> = emptyMap()
) {
    // The builder is kept rather than a single built body, so the retry below builds a fresh body
    // carrying the same fields.
    val builder = FormBody.Builder().add("hash", hash)
    extra.forEach { (key, value) -> builder.add(key, value) }
    var response = qbRequest(server, path, builder.build())
    // There is only one retry, and it follows a forced re-login. A 403 on the retry is handled by
    // requireSuccess like any other failure.
    if (response.code == 403) {
        ensureQbLogin(server, true)
        response = qbRequest(server, path, builder.build())
    }
    response.requireSuccess()
}

/**
 * 将 qBittorrent trackers 数组转换为列表模型。
 */
private fun JSONArray.toTrackers(): List<QbTracker> {
    // Entries that are not objects are skipped. Trackers with a blank URL are dropped after
    // mapping, and a missing tier defaults to -1.
    return (0 until length()).mapNotNull { index ->
        val item = optJSONObject(index) ?: return@mapNotNull null
        QbTracker(
            url = item.optString("url"),
            status = item.optInt("status", 0),
            tier = item.optInt("tier", -1),
            message = item.optString("msg"),
            peers = item.optInt("num_peers", 0),
            seeds = item.optInt("num_seeds", 0),
            leeches = item.optInt("num_leeches", 0)
        )
    }.filter { it.url.isNotBlank() }
}

/**
 * 将 qBittorrent peers 响应转换为列表模型，按总速度降序排列。
 */
private fun JSONObject.toPeers(): List<QbPeer> {
    // A response without a "peers" object yields an empty list. The map key serves as the id and
    // as the fallback ip.
    val peersObject = optJSONObject("peers") ?: return emptyList()
    return peersObject.keys().asSequence().mapNotNull { key ->
        val peer = peersObject.optJSONObject(key) ?: return@mapNotNull null
        QbPeer(
            id = key,
            ip = peer.optString("ip", key),
            client = peer.optString("client", peer.optString("peer_id_client", "未知客户端")),
            progress = peer.optDouble("progress", 0.0).toFloat().coerceIn(0f, 1f),
            downloadSpeed = peer.optLong("dl_speed", 0L),
            uploadSpeed = peer.optLong("up_speed", 0L),
            country = peer.optString("country"),
            flags = peer.optString("flags")
        )
    }.toList().sortedByDescending { it.downloadSpeed + it.uploadSpeed }
}

/**
 * 将 qBittorrent files 数组转换为文件列表模型。
 */
private fun JSONArray.toQbFiles(): List<QbFile> {
    // When an entry has no "index" field, its array position is used as the file index.
    return (0 until length()).mapNotNull { index ->
        val item = optJSONObject(index) ?: return@mapNotNull null
        QbFile(
            index = item.optInt("index", index),
            name = item.optString("name", "未命名文件"),
            size = item.optLong("size", 0L),
            progress = item.optDouble("progress", 0.0).toFloat().coerceIn(0f, 1f),
            priority = item.optInt("priority", 1),
            isSeed = item.optBoolean("is_seed", false)
        )
    }
}

/**
 * 将字符串数组转换为去重列表。
 */
private fun JSONArray.toStringList(): List<String> {
    // optString converts non-string entries to text. Blank entries are dropped, and distinct keeps
    // the first copy of any repeated tag.
    return (0 until length()).mapNotNull { index ->
        optString(index).takeIf { it.isNotBlank() }
    }.distinct()
}

/**
 * 0 或负数表示不限，提交给 qBittorrent 时使用 -1。
 * 其余按 KiB/s 转换为字节/秒。
 */
private fun Long.toQbLimit(): String = if (this <= 0) "-1" else (this * 1024).toString()

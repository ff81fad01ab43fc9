/*
 * Turns the JSON that parseQbServer and parseTransmissionServer receive into an updated
 * DownloaderServer snapshot. Each parser maps every torrent entry to a DownloadTask and sorts its
 * state into a DownloadTaskStatus. The task list then goes to shared helpers that count tasks per
 * status and sum speeds per category. Session totals come from the server objects, and all-time
 * totals are raised to at least the sum of the per-task counters. The parsers only read their
 * arguments and return a copy of the given server, so the caller makes the requests and decides
 * when to apply the result.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderAnalytics
import de.brasatra.hdsky.model.DownloaderCategoryStat
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderSpeedSample
import de.brasatra.hdsky.model.DownloaderStats
import de.brasatra.hdsky.model.trackerDomain

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Returns a copy marked connected with the error cleared. defaultSavePath always overwrites the
 * server's defaultSavePath, and the speed history holds only this one sample.
 */
fun parseQbServer(
    server: DownloaderServer,
    version: String,
    transfer: JSONObject,
    serverState: JSONObject,
    torrentArray: JSONArray,
    defaultSavePath: String = ""
): DownloaderServer {
    // The size is only a capacity hint; an entry that is not an object becomes an empty object, so
    // every index still yields a task filled with defaults.
    val tasks = buildList(torrentArray.length()) {
        for (index in 0 until torrentArray.length()) {
            val item = torrentArray.optJSONObject(index) ?: JSONObject()
            val state = item.optString("state", "unknown")
            // Without a hash the array index becomes the id, which keeps ids distinct within one
            // response but ties them to the order of the array.
            val uniqueKey = item.optString("hash", index.toString())
            val displayName = item.optString("name", "未命名任务")
            // The raw state string decides first; progress and upload speed only matter when the
            // state matches none of the known words in qbTaskStatus.
            val status = qbTaskStatus(
                rawState = state,
                progress = item.optDouble("progress", 0.0),
                uploadSpeed = item.optLong("upspeed", 0)
            )
            // downloadedSize falls back to completed when downloaded is absent, a missing eta
            // gives -1, and peers reads as seeds then leechers, e.g. 3 seeds and 10 leechers give
            // "3 / 10".
            add(
                DownloadTask(
                    id = uniqueKey,
                    title = displayName,
                    status = status,
                    rawStatus = state,
                    progress = item.optDouble("progress", 0.0).toFloat().coerceIn(0f, 1f),
                    addedAtSeconds = item.optLong("added_on", 0L),
                    totalSize = item.optLong("size", 0L),
                    completedSize = item.optLong("completed", 0L),
                    downloadedSize = item.optLong("downloaded", item.optLong("completed", 0L)),
                    uploadedSize = item.optLong("uploaded", 0L),
                    downloadSpeed = item.optLong("dlspeed", 0L),
                    uploadSpeed = item.optLong("upspeed", 0L),
                    ratio = item.optDouble("ratio", 0.0).toFloat().coerceAtLeast(0f),
                    category = item.optString("category", "").ifBlank { "未分类" },
                    tags = item.optString("tags", "").ifBlank { "无标签" },
                    savePath = item.optString("save_path", ""),
                    trackerAddress = item.optString("tracker", "").trackerDomain(),
                    peers = "${item.optInt("num_seeds", 0)} / ${item.optInt("num_leechs", 0)}",
                    etaSeconds = item.optLong("eta", -1L)
                )
            )
        }
    }
    // serverState wins whenever it carries the key; the transfer value is only the fallback, and a
    // negative result clamps to 0.
    val freeSpaceOnDisk = serverState.optLong(
        "free_space_on_disk",
        transfer.optLong("free_space_on_disk", 0)
    ).coerceAtLeast(0L)

    val syncUploadSpeed = transfer.optLong("up_info_speed", 0L).coerceAtLeast(0L)
    val syncDownloadSpeed = transfer.optLong("dl_info_speed", 0L).coerceAtLeast(0L)
    // The order is up_rate_limit, then up_limit, then 0; unlike the speeds, the limits are not
    // clamped, so a negative value passes through as is.
    val syncUploadLimit = transfer.optLong(
        "up_rate_limit",
        transfer.optLong("up_limit", 0L)
    )
    val syncDownloadLimit = transfer.optLong(
        "dl_rate_limit",
        transfer.optLong("dl_limit", 0L)
    )
    // These byte counters become sessionDownload and sessionUpload in the analytics.
    val syncTotalDownload = transfer.optLong("dl_info_data", 0L).coerceAtLeast(0L)
    val syncTotalUpload = transfer.optLong("up_info_data", 0L).coerceAtLeast(0L)

    // This takes the largest of the two server keys and the task sum, where each task adds
    // max(downloaded, completed). Example: all_time_dl 500 with tasks 300/400 and 200/150 gives
    // 400 + 200 = 600, so 600 wins.
    val allTimeDownloadFromServer = maxOf(
        serverState.optLong("all_time_dl", 0L),
        serverState.optLong("all_time_downloaded", 0L),
        tasks.sumOf { it.downloadedSize.coerceAtLeast(it.completedSize) }
    )
    // Same rule as the download total, but each task adds only its uploaded bytes.
    val allTimeUploadFromServer = maxOf(
        serverState.optLong("all_time_ul", 0L),
        serverState.optLong("all_time_uploaded", 0L),
        tasks.sumOf { it.uploadedSize }
    )

    // Only the named fields change; every other field of the incoming server is carried over by
    // copy.
    return server.copy(
        connected = true,
        version = version,
        errorMessage = "",
        defaultSavePath = defaultSavePath,
        stats = buildStats(
            tasks = tasks,
            uploadSpeed = syncUploadSpeed,
            downloadSpeed = syncDownloadSpeed,
            uploadLimit = syncUploadLimit,
            downloadLimit = syncDownloadLimit,
            freeSpace = freeSpaceOnDisk
        ),
        analytics = DownloaderAnalytics(
            allTimeDownload = allTimeDownloadFromServer,
            allTimeUpload = allTimeUploadFromServer,
            sessionDownload = syncTotalDownload,
            sessionUpload = syncTotalUpload,
            categoryStats = buildCategoryStats(tasks),
            speedSamples = listOf(
                DownloaderSpeedSample(
                    downloadRate = syncDownloadSpeed,
                    uploadRate = syncUploadSpeed
                )
            )
        ),
        tasks = tasks
    )
}

/**
 * Builds the same snapshot shape as parseQbServer. Unlike it, this leaves defaultSavePath as it is
 * on the incoming server, and the version falls back to "RPC " plus rpc-version.
 */
@Throws(JSONException::class)
fun parseTransmissionServer(
    server: DownloaderServer,
    session: JSONObject,
    sessionStats: JSONObject,
    torrentArray: JSONArray,
    freeSpace: Long = 0L
): DownloaderServer {
    val tasks = buildList(torrentArray.length()) {
        for (index in 0 until torrentArray.length()) {
            val item = torrentArray.optJSONObject(index) ?: JSONObject()
            // The numeric status is kept twice: as a readable label in rawStatus and as the sorted
            // status.
            val state = transmissionStatusLabel(item.optInt("status", 0))
            // Progress is clamped before classification, so the status-6 test always compares a
            // value within 0..1.
            val progress = item.optDouble("percentDone", 0.0).toFloat().coerceIn(0f, 1f)
            // The id is the numeric torrent id or else the index. The category is the first label
            // and the tags are all labels joined, e.g. ["movies","4k"] gives category movies and
            // tags "movies, 4k"; an empty array gives both fallback labels. The save path falls
            // back to the session download-dir.
            add(
                DownloadTask(
                    id = item.optInt("id", index).toString(),
                    title = item.optString("name", "未命名任务"),
                    status = transmissionTaskStatus(item.optInt("status", 0), progress),
                    rawStatus = state,
                    progress = progress,
                    addedAtSeconds = item.optLong("addedDate", 0L),
                    totalSize = item.optLong("totalSize", 0L),
                    completedSize = item.optLong("completedEver", 0L),
                    downloadedSize = item.optLong("downloadedEver", item.optLong("completedEver", 0L)),
                    uploadedSize = item.optLong("uploadedEver", 0L),
                    downloadSpeed = item.optLong("rateDownload", 0L),
                    uploadSpeed = item.optLong("rateUpload", 0L),
                    ratio = item.optDouble("uploadRatio", 0.0).toFloat().coerceAtLeast(0f),
                    category = item.optJSONArray("labels")?.optString(0)?.ifBlank { "未分类" } ?: "未分类",
                    tags = item.optJSONArray("labels")?.let { labels -> List(labels.length(), labels::optString).joinToString(", ") }
                        ?.takeIf { it.isNotBlank() } ?: "无标签",
                    savePath = item.optString("downloadDir", session.optString("download-dir", "")),
                    trackerAddress = item.transmissionTrackerAddress(),
                    peers = "${item.optInt("peersSendingTo", 0)} / ${item.optInt("peersGettingFrom", 0)}",
                    etaSeconds = item.optLong("eta", -1L)
                )
            )
        }
    }
    // Speeds from sessionStats win; the summed task rates only fill in when the key is missing,
    // and neither source is clamped.
    val syncUploadSpeed = sessionStats.optLong("uploadSpeed", tasks.sumOf { it.uploadSpeed })
    val syncDownloadSpeed = sessionStats.optLong("downloadSpeed", tasks.sumOf { it.downloadSpeed })
    // Missing stat objects become empty, so every read from them below yields 0.
    val cumulative = sessionStats.optJSONObject("cumulative-stats") ?: JSONObject()
    val current = sessionStats.optJSONObject("current-stats") ?: JSONObject()
    // Free space is the largest of the argument and the two free-space keys, so a source that
    // reports 0 or nothing is outvoted by one that reports a value.
    return server.copy(
        connected = true,
        version = session.optString("version", "RPC ${session.optString("rpc-version", "")}"),
        errorMessage = "",
        stats = buildStats(
            tasks = tasks,
            uploadSpeed = syncUploadSpeed,
            downloadSpeed = syncDownloadSpeed,
            freeSpace = maxOf(
                freeSpace,
                session.optLong("free-space", 0L),
                sessionStats.optLong("free-space", 0L)
            )
        ),
        analytics = DownloaderAnalytics(
            allTimeDownload = maxOf(
                cumulative.optLong("downloadedBytes", 0L),
                tasks.sumOf { it.downloadedSize.coerceAtLeast(it.completedSize) }
            ),
            allTimeUpload = maxOf(
                cumulative.optLong("uploadedBytes", 0L),
                tasks.sumOf { it.uploadedSize }
            ),
            sessionDownload = current.optLong("downloadedBytes", 0L).coerceAtLeast(0L),
            sessionUpload = current.optLong("uploadedBytes", 0L).coerceAtLeast(0L),
            categoryStats = buildCategoryStats(tasks),
            speedSamples = listOf(
                DownloaderSpeedSample(
                    downloadRate = syncDownloadSpeed,
                    uploadRate = syncUploadSpeed
                )
            )
        ),
        tasks = tasks
    )
}

/**
 * Counts tasks per status; COMPLETED and OTHER have no counter, so the listed counts can add up to
 * less than torrentTotal. The Transmission caller leaves both limits at 0.
 */
private fun buildStats(
    tasks: List<DownloadTask>,
    uploadSpeed: Long,
    downloadSpeed: Long,
    uploadLimit: Long = 0L,
    downloadLimit: Long = 0L,
    freeSpace: Long = 0L
): DownloaderStats {
    return DownloaderStats(
        torrentTotal = tasks.size,
        seeding = tasks.count { it.status == DownloadTaskStatus.SEEDING },
        downloading = tasks.count { it.status == DownloadTaskStatus.DOWNLOADING },
        uploading = tasks.count { it.status == DownloadTaskStatus.UPLOADING },
        paused = tasks.count { it.status == DownloadTaskStatus.PAUSED },
        checking = tasks.count { it.status == DownloadTaskStatus.CHECKING },
        queued = tasks.count { it.status == DownloadTaskStatus.QUEUED },
        errors = tasks.count { it.status == DownloadTaskStatus.ERROR },
        uploadSpeed = uploadSpeed,
        downloadSpeed = downloadSpeed,
        uploadLimit = uploadLimit,
        downloadLimit = downloadLimit,
        freeSpace = freeSpace
    )
}

/**
 * A blank category joins the fallback label group, speeds are summed per group, and only the 12
 * busiest by combined rate stay, so with 15 categories the 3 slowest are dropped; ties keep their
 * grouping order because the sort is stable.
 */
private fun buildCategoryStats(tasks: List<DownloadTask>): List<DownloaderCategoryStat> {
    return tasks.groupBy { it.category.ifBlank { "未分类" } }
        .map { (category, categoryTasks) ->
            DownloaderCategoryStat(
                label = category,
                downloadRate = categoryTasks.sumOf { it.downloadSpeed },
                uploadRate = categoryTasks.sumOf { it.uploadSpeed }
            )
        }
        .sortedByDescending { it.downloadRate + it.uploadRate }
        .take(12)
}

/**
 * Branches run top to bottom and the first match wins: "pausedDL" and "pausedUP" both become
 * PAUSED, and a state holding both error and paused is ERROR. Lowercasing uses Locale.ROOT so the
 * result does not depend on the device locale. An unmatched state at progress 1.0 becomes
 * UPLOADING with upload speed above 0 and COMPLETED at 0.
 */
private fun qbTaskStatus(rawState: String, progress: Double, uploadSpeed: Long): DownloadTaskStatus {
    val state = rawState.lowercase(Locale.ROOT)
    return when {
        state.contains("error") || state.contains("missing") -> DownloadTaskStatus.ERROR
        state.contains("checking") || state.contains("allocating") -> DownloadTaskStatus.CHECKING
        state.contains("paused") -> DownloadTaskStatus.PAUSED
        state.contains("queued") -> DownloadTaskStatus.QUEUED
        state == "uploading" -> DownloadTaskStatus.UPLOADING
        state == "stalledup" -> DownloadTaskStatus.SEEDING
        state == "downloading" || state == "stalleddl" || state == "metadl" -> DownloadTaskStatus.DOWNLOADING
        progress >= 0.999 && uploadSpeed > 0L -> DownloadTaskStatus.UPLOADING
        progress >= 0.999 -> DownloadTaskStatus.COMPLETED
        else -> DownloadTaskStatus.OTHER
    }
}

// Transmission RPC status codes 0..6: stopped, check pending, checking, download pending,
// downloading, seed pending, seeding
private fun transmissionTaskStatus(rawStatus: Int, progress: Float): DownloadTaskStatus {
    // Codes 3 and 5 both map to QUEUED whatever the direction, and codes outside 0..6 map to
    // OTHER.
    return when (rawStatus) {
        0 -> DownloadTaskStatus.PAUSED
        1, 2 -> DownloadTaskStatus.CHECKING
        4 -> DownloadTaskStatus.DOWNLOADING
        // Status 6 below 0.999 progress is reported as UPLOADING rather than SEEDING.
        6 -> if (progress >= 0.999f) DownloadTaskStatus.SEEDING else DownloadTaskStatus.UPLOADING
        3, 5 -> DownloadTaskStatus.QUEUED
        else -> DownloadTaskStatus.OTHER
    }
}

/**
 * This text is stored as rawStatus; a code outside 0..6 gives "unknown".
 */
private fun transmissionStatusLabel(status: Int): String {
    return when (status) {
        0 -> "stopped"
        1 -> "check pending"
        2 -> "checking"
        3 -> "download pending"
        4 -> "downloading"
        5 -> "seed pending"
        6 -> "seeding"
        else -> "unknown"
    }
}

/**
 * Each trackerStats announce URL is passed through trackerDomain; blank results and repeats are
 * dropped and the rest joined with ", ". With no trackerStats array the result is empty.
 */
private fun JSONObject.transmissionTrackerAddress(): String {
    val trackerStats = optJSONArray("trackerStats") ?: return ""
    return buildList<String> {
        for (index in 0 until trackerStats.length()) {
            trackerStats.optJSONObject(index)?.optString("announce")?.trackerDomain()?.let { add(it) }
        }
    }.filter { it.isNotBlank() }.distinct().joinToString(", ")
}

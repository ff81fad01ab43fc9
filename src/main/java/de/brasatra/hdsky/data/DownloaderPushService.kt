/*
 * Pushes a torrent to a downloader server and returns the server's add message, adding a note when
 * further options were applied. The bytes go to a temporary cache file that
 * DownloaderApi.addTorrent receives as a file Uri. A task-list snapshot taken before the add lets
 * refreshAndFindTask spot the new task by id afterwards. When category, tags or speed limits are
 * requested, they are sent with editTasks against that task's id. The temporary file is deleted
 * whether or not the push succeeds.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.net.Uri
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.TorrentPushOptions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class DownloaderPushService(context: Context) {
    private val appContext = context.applicationContext
    private val api = DownloaderApi(appContext)

    suspend fun push(
        server: DownloaderServer,
        torrentBytes: ByteArray,
        fileName: String,
        title: String,
        options: TorrentPushOptions
    ): String = withContext(Dispatchers.IO) {
        // Empty input fails fast with IllegalArgumentException before any file or network work.
        require(torrentBytes.isNotEmpty()) { "种子文件为空" }
        // For example, "My Movie.2024.torrent" becomes "My_Movie_2024", and "a.torrent" becomes
        // "a__" after padding.
        val safeTitle = fileName.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9_-]"), "_").take(24)
            .ifBlank { "torrent" }.padEnd(3, '_')
        val file = File.createTempFile("hdsky-$safeTitle-", ".torrent", appContext.cacheDir)
        try {
            // The snapshot must come before the add so that new task ids can be told apart; if the
            // refresh fails, it is null and matching falls back to the time filter.
            val before = runCatching { api.refresh(server) }.getOrNull()
            // This is in seconds to match DownloadTask.addedAtSeconds.
            val startedAt = System.currentTimeMillis() / 1000
            file.outputStream().use { it.write(torrentBytes) }
            val message = api.addTorrent(
                server,
                "",
                Uri.fromFile(file),
                options.savePath.trim(),
                options.paused
            )
            // The lookup runs even when no options follow, so a plain push still waits for its
            // refresh attempts.
            val addedTask = refreshAndFindTask(server, before, title, startedAt)
            if (!requiresPostAddOptions(options)) return@withContext message

            val task = addedTask
                ?: throw DownloaderApiException("种子已添加，但未能定位任务应用分类、标签或限速，请到下载器检查")
            applyPostAddOptions(server, task.id, options)
            "$message，已应用添加参数"
        } finally {
            file.delete()
        }
    }

    private suspend fun refreshAndFindTask(
        server: DownloaderServer,
        before: DownloaderServer?,
        title: String,
        startedAt: Long
    ): DownloadTask? {
        // There are up to three refreshes, waiting 350, 700 and 1050 ms after each miss, including
        // after the last one.
        repeat(3) { attempt ->
            val after = runCatching { api.refresh(server) }.getOrNull()
            if (after != null) {
                findAddedTask(before, after, title, startedAt)?.let { return it }
            }
            delay(350L * (attempt + 1))
        }
        return null
    }

    private fun findAddedTask(
        before: DownloaderServer?,
        after: DownloaderServer?,
        title: String,
        startedAt: Long
    ): DownloadTask? {
        val tasks = after?.tasks.orEmpty()
        if (tasks.isEmpty()) return null
        val oldIds = before?.tasks?.map { task -> task.id }?.toSet()
        // With a baseline, only ids absent before the add count as candidates.
        val candidates = if (oldIds != null) {
            tasks.filter { task -> task.id !in oldIds }
        } else {
            // Without a baseline, skip tasks that were added well before this push started.
            tasks.filter { task -> task.addedAtSeconds <= 0L || task.addedAtSeconds >= startedAt - 20 }
        }
        // Preference order is a candidate with a matching title, then the newest candidate, then
        // any task with a matching title, even one that existed before the add.
        return candidates.firstOrNull { task -> task.title.sameTitle(title) }
            ?: candidates.maxByOrNull { task -> task.addedAtSeconds }
            ?: tasks.firstOrNull { task -> task.title.sameTitle(title) }
    }

    // Applies category, tags and speed limits to a task after it has been added.
    private suspend fun applyPostAddOptions(
        server: DownloaderServer,
        taskId: String,
        options: TorrentPushOptions
    ) {
        // The category comes first, followed by tags split on ASCII or full-width commas and bars,
        // without duplicates.
        val labels = buildList {
            options.category.trim().takeIf { it.isNotBlank() }?.let(::add)
            options.tags.split(',', '，', '|', '｜')
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .forEach { label -> if (label !in this) add(label) }
        }

        when (server.kind) {
            // qBittorrent gets the category and the raw tags string as two separate edits.
            DownloaderKind.QBITTORRENT -> {
                options.category.trim().takeIf { it.isNotBlank() }?.let { category ->
                    api.editTasks(server, listOf(taskId), DownloaderTaskEdit(DownloaderTaskEditKind.CATEGORY, category))
                }
                options.tags.trim().takeIf { it.isNotBlank() }?.let { tags ->
                    api.editTasks(server, listOf(taskId), DownloaderTaskEdit(DownloaderTaskEditKind.TAGS, tags))
                }
            }
            // Transmission gets one edit with all labels joined by commas, sent as CATEGORY when a
            // category was given.
            DownloaderKind.TRANSMISSION -> if (labels.isNotEmpty()) {
                val editKind = if (options.category.isNotBlank()) DownloaderTaskEditKind.CATEGORY else DownloaderTaskEditKind.TAGS
                api.editTasks(server, listOf(taskId), DownloaderTaskEdit(editKind, labels.joinToString(",")))
            }
            else -> Unit
        }

        // A negative limit is sent as 0 when the other limit is positive.
        if (options.downloadLimitKbps > 0L || options.uploadLimitKbps > 0L) {
            api.editTasks(
                server,
                listOf(taskId),
                DownloaderTaskEdit(
                    DownloaderTaskEditKind.LIMIT,
                    options.downloadLimitKbps.coerceAtLeast(0L).toString(),
                    options.uploadLimitKbps.coerceAtLeast(0L).toString()
                )
            )
        }
    }

    // The options that applyPostAddOptions sends after the add; without any, the push is done.
    private fun requiresPostAddOptions(options: TorrentPushOptions): Boolean =
        options.category.isNotBlank() || options.tags.isNotBlank() ||
            options.downloadLimitKbps > 0L || options.uploadLimitKbps > 0L

    /**
     * Whitespace is collapsed and case is ignored; containment counts only when both titles are
     * longer than 12 characters.
     */
    private fun String.sameTitle(other: String): Boolean {
        val left = trim().replace(Regex("\\s+"), " ")
        val right = other.trim().replace(Regex("\\s+"), " ")
        return left.equals(right, ignoreCase = true) ||
            (left.length > 12 && right.length > 12 && (left.contains(right, ignoreCase = true) || right.contains(left, ignoreCase = true)))
    }
}

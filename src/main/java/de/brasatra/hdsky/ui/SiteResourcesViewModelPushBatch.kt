/*
 * Pushes selected torrents to one downloader server. Each torrent is downloaded from the site and
 * handed to the push service in list order, and each outcome is kept. The outcomes are then folded
 * into one summary, and the state is updated once to leave selection mode.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.model.TorrentPushSuccess
import kotlinx.coroutines.flow.update

internal suspend fun SiteResourcesViewModel.pushSelectedBatch(
    selected: List<SiteTorrent>,
    server: DownloaderServer,
    options: TorrentPushOptions
) {
    // runCatching keeps one failed download or push from stopping the rest, and results stay
    // index-aligned with selected.
    val results = selected.map { torrent ->
        runCatching {
            val download = siteApi.downloadTorrent(torrent.id)
            pushService.push(server, download.bytes, download.fileName, torrent.title, options)
        }
    }
    val success = results.count { it.isSuccess }
    // Pairs each failure with its torrent title through that shared index.
    val failedTitles = results.mapIndexedNotNull { index, result ->
        result.exceptionOrNull()?.let { selected[index].title to it }
    }
    val message = buildString {
        append("成功推送 $success/${selected.size} 个种子")
        if (failedTitles.isNotEmpty()) {
            append("；失败：")
            // Only the joined failure list is cut to 180 characters; the count prefix stays whole.
            append(failedTitles.joinToString("、") { (title, error) ->
                "$title（${error.message ?: "请求失败"}）"
            }.take(180))
        }
    }
    _state.update { current ->
        current.copy(
            selectionMode = false,
            pushing = false,
            selectedTorrentIds = emptySet(),
            message = message.takeIf { success == 0 },
            pushSuccess = message.takeIf { success > 0 }?.let { summary ->
                TorrentPushSuccess(
                    title = "批量推送 · ${selected.size} 个种子",
                    downloaderName = server.name,
                    downloaderKind = server.kind.label,
                    message = summary,
                    savePath = options.savePath.trim(),
                    category = options.category.trim(),
                    tags = options.tags.trim(),
                    downloadLimitKbps = options.downloadLimitKbps,
                    uploadLimitKbps = options.uploadLimitKbps,
                    paused = options.paused
                )
            }
        )
    }
}

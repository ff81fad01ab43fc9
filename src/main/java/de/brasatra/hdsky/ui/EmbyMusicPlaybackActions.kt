/*
 * Coordinates music playback, queue, offline download, listening history and sleep-timer actions
 * for a UI whose state lives in a shared MutableStateFlow. Most mutating methods build the new
 * list once from state.value, save it through the local store, publish it with state.update, and
 * then forward the same operation to the playback controller or download manager. Snapshots from
 * playback come back through onPlaybackState, which mirrors position and queue into the state,
 * throttles history writes and marks nearly finished tracks as played on the server. The
 * history-tracking fields and the sleep-timer job belong to each instance; resetHistoryTracking
 * and release clear them.
 */
package de.brasatra.hdsky.ui

import android.app.DownloadManager
import android.net.Uri

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyMusicLocalStore
import de.brasatra.hdsky.media.EmbyMusicDownloadManager
import de.brasatra.hdsky.media.EmbyMusicPlaybackController
import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicDownload
import de.brasatra.hdsky.model.EmbyMusicHistoryEntry
import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.model.EmbySession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * sessionProvider is read again on each call, so a logged-out session changes behaviour
 * immediately: most actions return quietly, and playback falls back to local files only.
 */
internal class EmbyMusicPlaybackActions(
    private val state: MutableStateFlow<EmbyMusicUiState>,
    private val localStore: EmbyMusicLocalStore,
    private val playback: EmbyMusicPlaybackController,
    private val downloadManager: EmbyMusicDownloadManager,
    private val api: EmbyApi,
    private val scope: CoroutineScope,
    private val sessionProvider: () -> EmbySession?,
) {
    /**
     * Together with lastHistoryItemId, this throttles history writes in onPlaybackState to one per
     * item change or per HISTORY_PERSIST_INTERVAL_MS.
     */
    private var lastHistoryPersistAt = 0L
    private var lastHistoryItemId = ""
    /**
     * Item ids already reported as played, so setPlayed is sent at most once per id until
     * resetHistoryTracking clears the set.
     */
    private val completedItemIds = mutableSetOf<String>()
    /**
     * Kept so that a new setSleepTimer call or release can cancel the running timer; this means at
     * most one timer is live at a time.
     */
    private var sleepTimerJob: Job? = null

    /**
     * Returns an updated copy and does not write to state, so the caller must publish the result
     * itself.
     */
    fun restoreLocalState(current: EmbyMusicUiState): EmbyMusicUiState {
        val queue = localStore.loadQueue()
        val history = localStore.loadHistory()
        val downloads = localStore.loadDownloads()
        return current.copy(
            queue = queue,
            repeatMode = localStore.repeatMode(),
            shuffleEnabled = localStore.shuffleEnabled(),
            playbackSpeed = localStore.playbackSpeed(),
            history = history,
            downloads = downloads,
        )
    }

    /**
     * After this runs, the next snapshot with an item saves history immediately, and any item can
     * be marked played again.
     */
    fun resetHistoryTracking() {
        lastHistoryPersistAt = 0L
        lastHistoryItemId = ""
        completedItemIds.clear()
    }

    /**
     * Asks the download manager for the current status of every known download and persists the
     * result. When the downloads section is open, its item list is rebuilt in the same order as
     * the downloads.
     */
    fun refreshDownloads() {
        val downloads = state.value.downloads
            .map { download -> downloadManager.query(download) }
        localStore.saveDownloads(downloads)
        state.update { current ->
            current.copy(
                downloads = downloads,
                sectionItems = if (current.selectedSection == EmbyMusicSection.DOWNLOADS) {
                    downloads.map { it.item }
                } else {
                    current.sectionItems
                },
            )
        }
    }

    /**
     * Returns silently when there is no session. Statuses are refreshed first so that a failed
     * download can be retried, while any other existing entry for the same item is rejected.
     */
    fun download(item: EmbyMediaItem) {
        val session = sessionProvider() ?: return
        if (!item.type.equals("Audio", ignoreCase = true)) {
            showError("只有歌曲可以离线下载")
            return
        }
        refreshDownloads()
        if (state.value.downloads.any { it.item.id == item.id && it.status != DownloadManager.STATUS_FAILED }) {
            state.update { it.copy(message = "歌曲已在下载列表中") }
            return
        }
        scope.launch {
            try {
                val download = downloadManager.enqueue(session, item)
                // The new entry goes first and replaces any older entry for the same item, such as
                // a failed one. The list is read from state when enqueue finishes, not when the
                // coroutine was launched.
                val downloads = listOf(download) + state.value.downloads
                    .filterNot { it.item.id == item.id }
                localStore.saveDownloads(downloads)
                state.update { current ->
                    current.copy(
                        downloads = downloads,
                        message = "已加入离线下载",
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not shown to the user as a download
                // error.
                throw e
            } catch (throwable: Throwable) {
                state.update { current ->
                    current.copy(error = throwable.message ?: "离线下载启动失败")
                }
            }
        }
    }

    /**
     * Matches on downloadId rather than item id, so only this exact download record is dropped.
     */
    fun removeDownload(download: EmbyMusicDownload) {
        downloadManager.remove(download)
        val downloads = state.value.downloads
            .filterNot { it.downloadId == download.downloadId }
        localStore.saveDownloads(downloads)
        state.update { current ->
            current.copy(
                downloads = downloads,
                sectionItems = if (current.selectedSection == EmbyMusicSection.DOWNLOADS) {
                    downloads.map { it.item }
                } else {
                    current.sectionItems
                },
            )
        }
    }

    /**
     * Both early exits refresh the downloads so the list shows the real status behind the error.
     * The queue holds only this one track, which plays from its local file.
     */
    fun playDownloaded(download: EmbyMusicDownload) {
        if (!downloadManager.isComplete(download)) {
            refreshDownloads()
            showError("离线文件尚未下载完成")
            return
        }
        val uri = downloadManager.localUri(download)
        if (uri == null) {
            refreshDownloads()
            showError("离线文件尚未下载完成")
            return
        }
        playInternal(
            item = download.item,
            queue = listOf(download.item),
            localUris = mapOf(download.item.id to uri),
        )
    }

    /**
     * An empty queue makes playInternal play the item on its own.
     */
    fun play(item: EmbyMediaItem, queue: List<EmbyMediaItem> = emptyList()) {
        playInternal(item, queue, emptyMap())
    }

    /**
     * History is kept newest first with one entry per item, so the first match holds the last
     * saved position; without an entry, playback starts from 0.
     */
    fun resume(item: EmbyMediaItem) {
        val resumePositionMs = state.value.history
            .firstOrNull { it.item.id == item.id }
            ?.positionMs
            ?: 0L
        playInternal(
            item = item,
            queue = listOf(item),
            localUris = emptyMap(),
            startPositionMs = resumePositionMs,
        )
    }

    fun enqueue(item: EmbyMediaItem, playNext: Boolean = false) {
        val session = sessionProvider() ?: return
        if (!item.type.equals("Audio", ignoreCase = true)) {
            showError("只有音频条目可以加入队列")
            return
        }
        val current = state.value.queue
        if (current.any { it.id == item.id }) {
            state.update { it.copy(message = "歌曲已在播放队列中") }
            return
        }
        // With playNext, the item goes right after the current one. For example, queueIndex 2 in a
        // queue of 5 gives index 3, and queueIndex -1 gives 0; the coerceIn caps the index at
        // size, which means appending.
        val insertionIndex = if (playNext) {
            (state.value.queueIndex + 1).coerceIn(0, current.size)
        } else {
            current.size
        }
        val updated = current.toMutableList().apply { add(insertionIndex, item) }
        localStore.saveQueue(updated)
        state.update { value ->
            value.copy(
                queue = updated,
                message = if (playNext) "已加入下一首" else "已加入播放队列",
            )
        }
        playback.enqueue(session, item, playNext)
    }

    /**
     * An index outside the queue leaves the list unchanged, but the list is still saved and the
     * index is still passed on to the controller. queueIndex is clamped to the new last index; for
     * an emptied queue that is -1.
     */
    fun removeQueueItem(index: Int) {
        val updated = state.value.queue.toMutableList().apply {
            if (index in indices) {
                removeAt(index)
            }
        }
        localStore.saveQueue(updated)
        state.update { current ->
            current.copy(
                queue = updated,
                queueIndex = current.queueIndex.coerceIn(-1, updated.lastIndex),
            )
        }
        playback.removeQueueItem(index)
    }

    fun moveQueueItem(fromIndex: Int, toIndex: Int) {
        val updated = state.value.queue.toMutableList()
        if (fromIndex !in updated.indices || toIndex !in updated.indices) return
        // The item is removed first and then inserted into the shortened list. For example,
        // [A,B,C] moved from 0 to 2 gives [B,C,A]. queueIndex is not changed here; the next
        // snapshot sets it through onPlaybackState.
        updated.add(toIndex, updated.removeAt(fromIndex))
        localStore.saveQueue(updated)
        state.update { it.copy(queue = updated) }
        playback.moveQueueItem(fromIndex, toIndex)
    }

    fun playQueueItem(index: Int) {
        val queue = state.value.queue
        val item = queue.getOrNull(index) ?: return
        // Collects a local URI for every download that has one, so tracks in the queue that exist
        // offline are handed to the controller as local files.
        val localUris = state.value.downloads.mapNotNull { download ->
            downloadManager.localUri(download)?.let { uri -> download.item.id to uri }
        }.toMap()
        playInternal(item, queue, localUris)
    }

    fun clearQueue() {
        localStore.saveQueue(emptyList())
        // A queueIndex of -1 means no current track, which matches the lower bound used in
        // removeQueueItem.
        state.update { it.copy(queue = emptyList(), queueIndex = -1) }
        playback.stop()
    }

    /**
     * Zero or negative minutes only cancels the timer and clears the end time. For example, 30
     * gives an end time of now + 1,800,000 ms and a delay of the same length.
     */
    fun setSleepTimer(minutes: Int) {
        sleepTimerJob?.cancel()
        val endTime = if (minutes <= 0) 0L else System.currentTimeMillis() + minutes * 60L * 1000L
        state.update { it.copy(sleepTimerEndAtMs = endTime) }
        if (endTime > 0L) {
            sleepTimerJob = scope.launch {
                delay(minutes * 60L * 1000L)
                playback.stop()
                state.update { it.copy(sleepTimerEndAtMs = 0L, message = "睡眠定时器已停止播放") }
            }
        }
    }

    fun onPlaybackState(snapshot: EmbyMusicPlaybackState) {
        state.update { current ->
            current.copy(
                queue = snapshot.queue.ifEmpty { current.queue },
                queueIndex = snapshot.queueIndex,
                positionMs = snapshot.positionMs,
                durationMs = snapshot.durationMs,
                bufferedPositionMs = snapshot.bufferedPositionMs,
                repeatMode = snapshot.repeatMode,
                shuffleEnabled = snapshot.shuffleEnabled,
                playbackSpeed = snapshot.playbackSpeed,
            )
        }
        val item = snapshot.currentItem ?: return
        val timestamp = System.currentTimeMillis()
        // For example, snapshots of the same item at 0, 3,000 and 5,200 ms write history at 0 and
        // 5,200. A new item id writes at once.
        if (item.id != lastHistoryItemId || timestamp - lastHistoryPersistAt >= HISTORY_PERSIST_INTERVAL_MS) {
            lastHistoryItemId = item.id
            lastHistoryPersistAt = timestamp
            // The new entry is placed first and older entries for the same item are dropped, so
            // history stays newest first with no duplicates. recentItems shows its first 20 items.
            val history = listOf(
                EmbyMusicHistoryEntry(
                    item = item,
                    positionMs = snapshot.positionMs,
                    durationMs = snapshot.durationMs,
                    lastPlayedAt = timestamp,
                ),
            ) + state.value.history.filterNot { it.item.id == item.id }
            localStore.saveHistory(history)
            state.update { current ->
                current.copy(
                    history = history,
                    recentItems = history.map { it.item }.take(20),
                )
            }
        }

        // Mark the item as played on the server once, after most of it has been heard.
        if (
            snapshot.durationMs > 0L &&
            snapshot.positionMs >= snapshot.durationMs * PLAYED_THRESHOLD_PERCENT / 100 &&
            completedItemIds.add(item.id)
        ) {
            // completedItemIds has already recorded the item at this point, so a missing session
            // means that item is never retried. For example, with a duration of 200,000 ms the
            // threshold is 170,000 ms. runCatching discards any failure from the server call.
            val session = sessionProvider() ?: return
            scope.launch {
                runCatching { api.setPlayed(session, item.id, true) }
            }
        }
    }

    /**
     * The transform is applied to every copy of the item across all lists. History entries keep
     * their position and timestamp and only get the new item.
     */
    fun updateItemEverywhere(id: String, transform: (EmbyMediaItem) -> EmbyMediaItem) {
        state.update { current ->
            current.copy(
                recentItems = current.recentItems.map { if (it.id == id) transform(it) else it },
                updatedItems = current.updatedItems.map { if (it.id == id) transform(it) else it },
                sectionItems = current.sectionItems.map { if (it.id == id) transform(it) else it },
                searchResults = current.searchResults.map { if (it.id == id) transform(it) else it },
                selectedItem = current.selectedItem?.let { if (it.id == id) transform(it) else it },
                detailItems = current.detailItems.map { if (it.id == id) transform(it) else it },
                queue = current.queue.map { if (it.id == id) transform(it) else it },
                history = current.history.map {
                    if (it.item.id == id) it.copy(item = transform(it.item)) else it
                },
            )
        }
    }

    /**
     * Only the sleep timer is cancelled; playback itself is left running.
     */
    fun release() {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
    }

    private fun playInternal(
        item: EmbyMediaItem,
        queue: List<EmbyMediaItem>,
        localUris: Map<String, Uri>,
        startPositionMs: Long = 0L,
    ) {
        // The requested item is prepended if the queue lacks it. Non-audio entries are filtered
        // out, and for duplicate ids the first occurrence is kept.
        val playbackQueue = (if (queue.any { it.id == item.id }) queue else listOf(item) + queue)
            .filter { it.type.equals("Audio", ignoreCase = true) }
            .distinctBy { it.id }
        if (playbackQueue.isEmpty()) {
            showError("当前条目不是可播放音频")
            return
        }
        val session = sessionProvider()
        // Without a session, every track in the queue must have a local URI, so a single streamed
        // track blocks the whole play request.
        if (session == null && playbackQueue.any { localUris[it.id] == null }) {
            showError("音乐账号已退出，只有已下载歌曲可以离线播放")
            return
        }
        localStore.saveQueue(playbackQueue)
        state.update { current ->
            current.copy(
                queue = playbackQueue,
                queueIndex = playbackQueue.indexOfFirst { it.id == item.id }.coerceAtLeast(0),
                positionMs = 0L,
                durationMs = 0L,
            )
        }
        playback.play(
            session = session,
            item = item,
            queue = playbackQueue,
            localUris = localUris,
            startPositionMs = startPositionMs,
        )
    }

    private fun showError(message: String) {
        // loading is cleared so an error never leaves a progress indicator running.
        state.update { it.copy(loading = false, error = message) }
    }

    /**
     * History is persisted at most every 5,000 ms per item, and a track counts as played once 85
     * percent of its duration has been reached.
     */
    private companion object {
        const val HISTORY_PERSIST_INTERVAL_MS = 5_000L
        const val PLAYED_THRESHOLD_PERCENT = 85L
    }
}

/*
 * Applies one edit command to the qBittorrent torrent whose details are open, then either
 * refreshes those details or reports the result. execute reads the open task details and their
 * server from the shared state flow. It then launches a coroutine in the given scope that makes
 * the matching downloader API call. After an export it only posts a message into the state, while
 * other successful commands call reload. Any thrown failure goes to onError, with the exception
 * message or a fallback text.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import de.brasatra.hdsky.data.DownloaderApi
import de.brasatra.hdsky.data.adjustQbQueue
import de.brasatra.hdsky.data.exportQbTorrent
import de.brasatra.hdsky.data.renameQbTorrent
import de.brasatra.hdsky.data.setQbForceStart
import de.brasatra.hdsky.data.setQbShareLimits
import de.brasatra.hdsky.data.setQbTorrentCategory
import de.brasatra.hdsky.data.setQbTorrentLimits
import de.brasatra.hdsky.data.setQbTorrentLocation
import de.brasatra.hdsky.data.setQbTorrentTags
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The state flow is shared with the caller and is both read and updated here. reload receives the
 * server id, the task id and the selected detail tab, in that order.
 */
class QbTorrentInfoActionRunner(
    private val api: DownloaderApi,
    private val application: Application,
    private val state: MutableStateFlow<DownloaderUiState>,
    private val scope: CoroutineScope,
    private val reload: ((String, String, QbTorrentDetailTab) -> Unit),
    private val onError: ((String) -> Unit)
) {
    fun execute(command: QbTorrentInfoCommand) {
        // With no task details open there is nothing to act on, so the call returns without
        // launching any work.
        val taskDetails = state.value.taskDetails ?: return
        // If the server stored in the details is no longer in the list, the command is dropped and
        // nothing is reported.
        val server = state.value.servers.firstOrNull { it.id == taskDetails.serverId } ?: return
        scope.launch {
            // Exceptions from the API calls or the export stream end up in onFailure instead of
            // escaping the coroutine.
            runCatching {
                // Commands not matched below fall through to else, count as success and therefore
                // trigger a reload.
                when (command) {
                    is QbTorrentInfoCommand.Rename -> {
                        api.renameQbTorrent(server, taskDetails.taskId, command.name)
                    }
                    is QbTorrentInfoCommand.Location -> {
                        api.setQbTorrentLocation(server, taskDetails.taskId, command.path)
                    }
                    is QbTorrentInfoCommand.Category -> {
                        api.setQbTorrentCategory(server, taskDetails.taskId, command.category)
                    }
                    is QbTorrentInfoCommand.Tags -> {
                        api.setQbTorrentTags(server, taskDetails.taskId, command.tags)
                    }
                    is QbTorrentInfoCommand.Limits -> {
                        api.setQbTorrentLimits(server, taskDetails.taskId, command.downloadKbps, command.uploadKbps)
                    }
                    is QbTorrentInfoCommand.ShareLimits -> {
                        api.setQbShareLimits(
                            server,
                            taskDetails.taskId,
                            command.ratioLimit,
                            command.seedingTimeLimitMinutes,
                            command.inactiveSeedingTimeLimitMinutes
                        )
                    }
                    is QbTorrentInfoCommand.ForceStart -> {
                        api.setQbForceStart(server, taskDetails.taskId, command.enabled)
                    }
                    is QbTorrentInfoCommand.Queue -> {
                        api.adjustQbQueue(server, taskDetails.taskId, command.action)
                    }
                    is QbTorrentInfoCommand.Export -> {
                        val data = api.exportQbTorrent(server, taskDetails.taskId)
                        // The use block closes the stream after writing. If openOutputStream
                        // returns null, the elvis throws, so the export fails with that message.
                        application.contentResolver.openOutputStream(command.destination)?.use { stream ->
                            stream.write(data)
                        } ?: error("无法打开导出文件")
                    }
                    else -> Unit
                }
            }.onSuccess {
                // Only an export skips the reload. It reports completion through the state message
                // instead.
                when (command) {
                    is QbTorrentInfoCommand.Export -> {
                        state.update { current ->
                            current.copy(
                                message = "种子已导出"
                            )
                        }
                    }
                    else -> {
                        // taskDetails was captured before launch, so the reload targets the task
                        // and tab that were open when the command was issued.
                        reload(taskDetails.serverId, taskDetails.taskId, taskDetails.selectedTab)
                    }
                }
            }.onFailure { error ->
                onError(error.message ?: "信息更新失败")
            }
        }
    }
}

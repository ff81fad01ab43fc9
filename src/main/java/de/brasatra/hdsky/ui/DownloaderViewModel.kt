/*
 * Holds the whole downloader screen in one MutableStateFlow of DownloaderUiState, and every UI
 * action updates a copy of that state. The state starts from the server list saved in
 * DownloaderStore, and each later change to the list is saved back to the store. Network work runs
 * through DownloaderApi in viewModelScope and reports back through the message and error fields. A
 * refresh polls all servers in parallel in a single tracked job. The qBittorrent task window is
 * filled by loadTaskDetails, and each torrent edit reloads it on success. Cloud copies of server
 * configs go through PortalApi for backup, listing, download into the local list, and delete.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.DownloaderApi
import de.brasatra.hdsky.data.DownloaderStore
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.data.addQbTrackers
import de.brasatra.hdsky.data.backupCloudDownloaderConfigs
import de.brasatra.hdsky.data.deleteCloudDownloaderConfigs
import de.brasatra.hdsky.data.downloadCloudDownloaderConfigs
import de.brasatra.hdsky.data.editQbTracker
import de.brasatra.hdsky.data.fetchCloudDownloaderConfigs
import de.brasatra.hdsky.data.loadQbTorrentDetails
import de.brasatra.hdsky.data.normalizeDownloaderUrl
import de.brasatra.hdsky.data.removeQbTracker
import de.brasatra.hdsky.data.setQbFilePriority
import de.brasatra.hdsky.data.setQbTorrentOption
import de.brasatra.hdsky.data.toLocalDownloaderServer
import de.brasatra.hdsky.model.CloudDownloaderConfig
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskDetailsState
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.model.ResourceSubPage
import de.brasatra.hdsky.model.TaskDeleteOptions
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class DownloaderViewModel(application: Application) : AndroidViewModel(application) {
    private val store = DownloaderStore(application.applicationContext)
    internal val api = DownloaderApi(application.applicationContext)
    private val portalApi = PortalApi(application.applicationContext)
    /**
     * The server list is read from the store once, when the view model is created; every other
     * field starts at the DownloaderUiState defaults.
     */
    private val _state = MutableStateFlow(DownloaderUiState(servers = store.load()))
    val state: StateFlow<DownloaderUiState> = _state.asStateFlow()
    /**
     * Created lazily, so the runner only exists after the first performQbInfoAction call. It gets
     * this view model's _state flow and scope, plus loadTaskDetails and updateTaskDetailsError as
     * function references.
     */
    private val qbInfoActionRunner by lazy {
        QbTorrentInfoActionRunner(
            api,
            getApplication(),
            _state,
            viewModelScope,
            ::loadTaskDetails,
            ::updateTaskDetailsError,
        )
    }

    /**
     * The refresh pass that is running now. refresh sets it and clears it in its finally block,
     * and a non-null active job makes later refresh calls return early.
     */
    private var refreshJob: Job? = null

    fun selectPage(page: ResourceSubPage) {
        // Changing the page also closes the open downloader and task window and clears any error.
        _state.update { it.copy(selectedPage = page, detailServerId = null, taskDetails = null, error = null) }
    }

    fun openAddServer() {
        _state.update { it.copy(addServerVisible = true, error = null) }
    }

    fun closeAddServer() {
        _state.update { it.copy(addServerVisible = false) }
    }

    fun openAddTorrent() {
        // The add dialog is refused without an open downloader, because addTorrent sends to
        // detailServerId.
        if (_state.value.detailServerId == null) {
            showError("请先打开一个下载器")
            return
        }
        _state.update { it.copy(addTorrentVisible = true, error = null) }
    }

    fun closeAddTorrent() {
        _state.update { it.copy(addTorrentVisible = false) }
    }

    fun openDetail(serverId: String) {
        // Unknown ids are ignored, so detailServerId only ever points at a server that existed
        // when it was opened.
        if (_state.value.servers.none { it.id == serverId }) return
        _state.update { it.copy(detailServerId = serverId, error = null) }
        // refreshServer starts an automatic refresh of every server, not just this one.
        refreshServer(serverId)
    }

    fun closeDetail() {
        _state.update { it.copy(detailServerId = null, taskDetails = null, filterVisible = false) }
    }

    fun openTaskDetails(taskId: String) {
        val current = _state.value
        // The task window always belongs to the downloader that is open now. Without one, the call
        // returns without a message.
        val server = current.servers.firstOrNull { current.detailServerId == it.id } ?: return
        if (server.kind != DownloaderKind.QBITTORRENT) {
            showError("种子工具窗目前仅支持 qBittorrent")
            return
        }
        // A fresh window state (default tab, no details) is set before loading, so the isOpen
        // check inside loadTaskDetails passes.
        _state.update { it.copy(taskDetails = DownloaderTaskDetailsState(serverId = server.id, taskId = taskId), error = null) }
        loadTaskDetails(serverId = server.id, taskId = taskId)
    }

    fun closeTaskDetails() {
        _state.update { it.copy(taskDetails = null) }
    }

    fun selectTaskDetailsTab(tab: QbTorrentDetailTab) {
        // When no task window is open, taskDetails stays null and nothing changes.
        _state.update { current ->
            current.copy(taskDetails = current.taskDetails?.copy(selectedTab = tab))
        }
    }

    fun refreshTaskDetails() {
        val details = _state.value.taskDetails ?: return
        // Reloads with the tab the user has selected, so a refresh does not jump back to INFO.
        loadTaskDetails(details.serverId, details.taskId, details.selectedTab)
    }

    /**
     * The five torrent edit methods share this pattern. The task and server are captured before
     * launching, so the call goes to the task that was open at click time. Success reloads the
     * window, and failure writes the error into the window, not the global error. If the window
     * was closed in the meantime, both the reload and the error update do nothing.
     */
    fun setQbTorrentOption(option: QbTorrentOption, enabled: Boolean) {
        val details = _state.value.taskDetails ?: return
        val server = _state.value.servers.firstOrNull { it.id == details.serverId } ?: return
        viewModelScope.launch {
            runCatching { api.setQbTorrentOption(server, details.taskId, option, enabled) }
                .onSuccess { loadTaskDetails(details.serverId, details.taskId, details.selectedTab) }
                .onFailure { updateTaskDetailsError(it.message ?: "qBittorrent 设置更新失败") }
        }
    }

    fun performQbInfoAction(command: QbTorrentInfoCommand) {
        qbInfoActionRunner.execute(command)
    }

    /**
     * The file indexes and priority are passed to the api unchanged.
     */
    fun setQbFilePriority(fileIndexes: List<Int>, priority: Int) {
        val details = _state.value.taskDetails ?: return
        val server = _state.value.servers.firstOrNull { it.id == details.serverId } ?: return
        viewModelScope.launch {
            runCatching { api.setQbFilePriority(server, details.taskId, fileIndexes, priority) }
                .onSuccess { loadTaskDetails(details.serverId, details.taskId, details.selectedTab) }
                .onFailure { updateTaskDetailsError(it.message ?: "文件优先级更新失败") }
        }
    }

    /**
     * The urls text is passed as one string, exactly as it was entered.
     */
    fun addQbTrackers(urls: String) {
        val details = _state.value.taskDetails ?: return
        val server = _state.value.servers.firstOrNull { it.id == details.serverId } ?: return
        viewModelScope.launch {
            runCatching { api.addQbTrackers(server, details.taskId, urls) }
                .onSuccess { loadTaskDetails(details.serverId, details.taskId, details.selectedTab) }
                .onFailure { updateTaskDetailsError(it.message ?: "Tracker 添加失败") }
        }
    }

    /**
     * The tracker is identified by its current url and replaced by newUrl.
     */
    fun editQbTracker(url: String, newUrl: String) {
        val details = _state.value.taskDetails ?: return
        val server = _state.value.servers.firstOrNull { it.id == details.serverId } ?: return
        viewModelScope.launch {
            runCatching { api.editQbTracker(server, details.taskId, url, newUrl) }
                .onSuccess { loadTaskDetails(details.serverId, details.taskId, details.selectedTab) }
                .onFailure { updateTaskDetailsError(it.message ?: "Tracker 更新失败") }
        }
    }

    fun removeQbTracker(url: String) {
        val details = _state.value.taskDetails ?: return
        val server = _state.value.servers.firstOrNull { it.id == details.serverId } ?: return
        viewModelScope.launch {
            runCatching { api.removeQbTracker(server, details.taskId, url) }
                .onSuccess { loadTaskDetails(details.serverId, details.taskId, details.selectedTab) }
                .onFailure { updateTaskDetailsError(it.message ?: "Tracker 删除失败") }
        }
    }

    fun openFilter() {
        _state.update { it.copy(filterVisible = true) }
    }

    fun closeFilter() {
        _state.update { it.copy(filterVisible = false) }
    }

    fun toggleAnalytics() {
        _state.update { it.copy(showAnalytics = !it.showAnalytics) }
    }

    fun addServer(
        kind: DownloaderKind,
        name: String,
        url: String,
        username: String,
        password: String,
        group: String,
        hideUrl: Boolean,
    ) {
        // The inline getOrElse lets the return leave addServer. The URL is checked before the
        // name, so an invalid URL message wins over a missing name.
        val normalizedUrl = runCatching { normalizeDownloaderUrl(url) }.getOrElse {
            showError(it.message ?: "服务器地址无效")
            return
        }
        val serverName = name.trim().ifBlank {
            showError("请输入服务器名称")
            return
        }
        val servers = _state.value.servers
        // Each server gets a random id, and only the first server ever added becomes the default.
        // Username and group are trimmed but the password is not, and a blank group becomes
        // "default".
        val newServer = DownloaderServer(
            id = UUID.randomUUID().toString(),
            kind = kind,
            name = serverName,
            url = normalizedUrl,
            username = username.trim(),
            password = password,
            group = group.trim().ifBlank { "default" },
            hideUrl = hideUrl,
            isDefault = servers.isEmpty(),
        )
        val updatedServers = servers + newServer
        // The list is saved before the state changes, so the saved list and the shown list match.
        store.save(updatedServers)
        _state.update {
            it.copy(
                servers = updatedServers,
                addServerVisible = false,
                message = "已添加 ${newServer.name}",
                error = null,
            )
        }
        // The cloud backup runs on its own and any failure is ignored. The refresh that follows
        // covers all servers.
        autoBackupServer(newServer)
        refreshServer(newServer.id)
    }

    fun openCloudDownloaderManager() {
        // The selection is reset and the spinner shown before the network work starts, so the
        // dialog never shows stale checks.
        _state.update {
            it.copy(
                cloudDialogVisible = true,
                cloudSelectedIds = emptySet(),
                cloudLoading = true,
                error = null,
            )
        }
        viewModelScope.launch {
            // A failed backup must not keep the cloud list from loading.
            runCatching { portalApi.backupCloudDownloaderConfigs(_state.value.servers) }
            // cloudLoading is cleared inside loadCloudDownloaderConfigs whether the fetch succeeds
            // or fails.
            loadCloudDownloaderConfigs()
        }
    }

    fun closeCloudDownloaderManager() {
        _state.update { it.copy(cloudDialogVisible = false, cloudSelectedIds = emptySet(), cloudLoading = false) }
    }

    fun toggleCloudDownloaderSelection(id: Long) {
        _state.update { current ->
            val next = current.cloudSelectedIds.toMutableSet()
            // add returns false when the id is already present, so a second toggle removes it. For
            // example, {3} toggled with 3 becomes {}.
            if (!next.add(id)) next.remove(id)
            current.copy(cloudSelectedIds = next)
        }
    }

    fun downloadSelectedCloudDownloaders() {
        // The selected ids are snapshotted here; later toggles do not affect this request.
        val ids = _state.value.cloudSelectedIds.toList()
        if (ids.isEmpty()) {
            showError("请选择要下载的云端配置")
            return
        }
        _state.update { it.copy(cloudLoading = true, error = null) }
        viewModelScope.launch {
            runCatching { portalApi.downloadCloudDownloaderConfigs(ids) }
                .onSuccess { configs ->
                    val merged = mergeCloudConfigs(configs)
                    store.save(merged)
                    _state.update {
                        it.copy(
                            servers = merged,
                            cloudDialogVisible = false,
                            cloudSelectedIds = emptySet(),
                            cloudLoading = false,
                            message = "已下载 ${configs.size} 个下载器配置",
                            error = null,
                        )
                    }
                    // A manual refresh of all servers, which also connects the newly added ones
                    // that mergeCloudConfigs marked disconnected.
                    refresh()
                }
                .onFailure { error ->
                    _state.update { it.copy(cloudLoading = false, error = error.message ?: "云端配置下载失败") }
                }
        }
    }

    fun deleteSelectedCloudDownloaders() {
        val ids = _state.value.cloudSelectedIds.toList()
        if (ids.isEmpty()) {
            showError("请选择要删除的云端配置")
            return
        }
        _state.update { it.copy(cloudLoading = true, error = null) }
        viewModelScope.launch {
            runCatching { portalApi.deleteCloudDownloaderConfigs(ids) }
                .onSuccess {
                    // Only the local cloudConfigs list is filtered; the cloud list is not fetched
                    // again after the delete.
                    _state.update { current ->
                        current.copy(
                            cloudConfigs = current.cloudConfigs.filterNot { ids.contains(it.id) },
                            cloudSelectedIds = emptySet(),
                            cloudLoading = false,
                            message = "已删除 ${ids.size} 个云端配置",
                            error = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(cloudLoading = false, error = error.message ?: "云端配置删除失败") }
                }
        }
    }

    fun deleteServer(serverId: String) {
        // If the default server is removed, the first remaining one is promoted. For example,
        // [A(default), B, C] minus A becomes [B(default), C]. An unknown id still saves the same
        // list and still shows the deleted message.
        val servers = _state.value.servers.filterNot { it.id == serverId }.toMutableList()
        if (servers.isNotEmpty() && servers.none { it.isDefault }) {
            servers[0] = servers[0].copy(isDefault = true)
        }
        store.save(servers)
        _state.update {
            it.copy(
                servers = servers,
                detailServerId = if (it.detailServerId == serverId) null else it.detailServerId,
                message = "已删除下载器",
            )
        }
    }

    fun refresh(autoRefresh: Boolean = false) {
        val servers = _state.value.servers
        if (servers.isEmpty()) return
        // Only one refresh pass runs at a time. While one is active, an automatic request is
        // dropped and a manual one only sets refreshing.
        if (refreshJob?.isActive == true) {
            if (!autoRefresh) _state.update { it.copy(refreshing = true) }
            return
        }
        // The full loading indicator appears only when no server is connected yet, and refreshing
        // is only set for manual requests.
        _state.update { it.copy(loading = it.servers.none { server -> server.connected }, refreshing = !autoRefresh, error = null) }
        refreshJob = viewModelScope.launch {
            try {
                // Each async is wrapped in runCatching inside supervisorScope, so one failing
                // server cannot cancel the others. Results are applied one by one in list order
                // once all have finished. A failed server stays in the list with connected=false
                // and an error message.
                supervisorScope {
                    servers.map { server -> async { server to runCatching { api.refresh(server) } } }
                        .awaitAll()
                        .forEach { (server, result) ->
                            result.onSuccess(::updateServer).onFailure { error ->
                                updateServer(server.copy(connected = false, errorMessage = error.message ?: "连接失败"))
                            }
                        }
                }
            } finally {
                // finally also runs when the job is cancelled, so the loading flags are always
                // cleared.
                _state.update { it.copy(loading = false, refreshing = false) }
                // Clearing the job lets the next refresh call start a new pass.
                refreshJob = null
            }
        }
    }

    fun refreshServer(serverId: String) {
        // serverId is only checked for existence; the refresh itself covers all servers.
        if (_state.value.servers.any { it.id == serverId }) refresh(autoRefresh = true)
    }

    fun addTorrent(magnet: String, fileUri: Uri?, savePath: String, paused: Boolean) {
        val serverId = _state.value.detailServerId
        // run with return leaves addTorrent when no downloader is open.
        val server = _state.value.servers.firstOrNull { it.id == serverId } ?: run {
            showError("没有选中的下载器")
            return
        }
        // Either a magnet link or a file is required. When a magnet is given it is trimmed before
        // sending.
        if (magnet.isBlank() && fileUri == null) {
            showError("请输入种子链接或选择种子文件")
            return
        }
        viewModelScope.launch {
            // The dialog closes before the request, so a failure shows as the global error.
            _state.update { it.copy(addTorrentVisible = false, error = null) }
            runCatching {
                api.addTorrent(
                    server,
                    magnet.trim(),
                    fileUri,
                    savePath.trim(),
                    paused,
                )
            }.onSuccess { message ->
                _state.update { it.copy(message = message) }
                // Only this server is refreshed, directly and outside refreshJob. A failure here
                // is ignored because the add itself already succeeded.
                runCatching { api.refresh(server) }
                    .onSuccess(::updateServer)
            }.onFailure { error ->
                _state.update { it.copy(error = error.message ?: "添加任务失败") }
            }
        }
    }

    fun controlTasks(serverId: String, taskIds: List<String>, action: DownloaderTaskAction) {
        // An unknown server is ignored without a message, unlike an empty selection.
        val server = _state.value.servers.firstOrNull { it.id == serverId } ?: return
        if (taskIds.isEmpty()) {
            showError("没有选中的种子")
            return
        }
        viewModelScope.launch {
            runCatching { api.controlTasks(server, taskIds, action) }
                .onSuccess { message ->
                    _state.update { it.copy(message = message, error = null) }
                    refreshServer(serverId)
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.message ?: "操作失败") }
                }
        }
    }

    fun deleteTasks(serverId: String, taskIds: List<String>, options: TaskDeleteOptions) {
        val server = _state.value.servers.firstOrNull { it.id == serverId } ?: return
        // Only ids found in the server's last refreshed task list are used; any other ids are
        // dropped.
        var targetTasks = server.tasks.filter { it.id in taskIds }
        if (!options.includeSeedingTasks) {
            targetTasks = targetTasks.filterNot { it.status == DownloadTaskStatus.SEEDING }
        }
        val targetIds = targetTasks.map { it.id }
        // For example, if every selected task is seeding and seeding tasks are not included,
        // nothing is left and the error is shown.
        if (targetIds.isEmpty()) {
            showError("未选择需要删除的任务")
            return
        }
        val noSeedIds = if (options.deleteFilesWithoutSeeds) {
            // The number before the '/' in peers is read as the seed count. "0/12" gives 0 and is
            // included; "3/12" is not. Text that does not parse gives null and is never included.
            targetTasks.filter { task -> task.peers.substringBefore('/').trim().toIntOrNull() == 0 }.map { it.id }.toSet()
        } else {
            emptySet()
        }
        viewModelScope.launch {
            runCatching { api.deleteTasks(server, targetIds, options, noSeedIds) }
                .onSuccess { message ->
                    _state.update { it.copy(message = message, error = null) }
                    refreshServer(serverId)
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.message ?: "删除失败") }
                }
        }
    }

    fun editTasks(serverId: String, taskIds: List<String>, edit: DownloaderTaskEdit) {
        val server = _state.value.servers.firstOrNull { it.id == serverId } ?: return
        if (taskIds.isEmpty()) {
            showError("没有选中的种子")
            return
        }
        viewModelScope.launch {
            runCatching { api.editTasks(server, taskIds, edit) }
                .onSuccess { message ->
                    _state.update { it.copy(message = message, error = null) }
                    refreshServer(serverId)
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.message ?: "更新失败") }
                }
        }
    }

    /**
     * Only a query change clears the error; the other setters leave it alone.
     */
    fun setQuery(value: String) = _state.update { it.copy(query = value, error = null) }
    fun setSort(value: DownloadSort) = _state.update { it.copy(sort = value) }
    fun setReverse(value: Boolean) = _state.update { it.copy(reverse = value) }
    fun setStatusFilter(value: DownloadFilterStatus) = _state.update { it.copy(statusFilter = value) }
    fun setCategoryFilter(value: String) = _state.update { it.copy(categoryFilter = value) }
    fun setTagFilter(value: String) = _state.update { it.copy(tagFilter = value) }
    fun setSavePathFilter(value: String) = _state.update { it.copy(savePathFilter = value) }
    fun setTrackerFilter(value: String) = _state.update { it.copy(trackerFilter = value) }
    /**
     * Restores every filter and sort value to its default. filterVisible is left unchanged.
     */
    fun resetFilter() = _state.update {
        it.copy(
            query = "",
            sort = DownloadSort.ADDED_TIME,
            reverse = false,
            statusFilter = DownloadFilterStatus.ALL,
            categoryFilter = "",
            tagFilter = "",
            savePathFilter = "",
            trackerFilter = "",
        )
    }

    internal fun loadTaskDetails(serverId: String, taskId: String, tab: QbTorrentDetailTab? = null) {
        val server = _state.value.servers.firstOrNull { it.id == serverId } ?: return
        // The window counts as open only when both the server id and the task id match. It is
        // checked before loading and again when a failure comes back.
        fun isOpen(taskDetails: DownloaderTaskDetailsState?) = taskDetails?.serverId == serverId && taskDetails.taskId == taskId
        // Only the task window that is still open for this task is loaded.
        if (!isOpen(_state.value.taskDetails)) return
        // The previous details stay in base while loading, so old data stays visible. The tab is
        // the one passed in, else the current tab, else INFO.
        _state.update { current ->
            val base = current.taskDetails ?: DownloaderTaskDetailsState(serverId = serverId, taskId = taskId)
            val selectedTab = tab ?: current.taskDetails?.selectedTab ?: QbTorrentDetailTab.INFO
            current.copy(taskDetails = base.copy(selectedTab = selectedTab, loading = true, error = null))
        }
        // The server captured above is used even if the list changes during the request.
        viewModelScope.launch {
            runCatching { api.loadQbTorrentDetails(server, taskId) }
                .onSuccess { details ->
                    _state.update { current ->
                        val taskDetails = current.taskDetails
                        // Ignore results for a task window that has since changed.
                        if (taskDetails?.serverId == serverId && taskDetails.taskId == taskId) {
                            current.copy(taskDetails = taskDetails.copy(details = details, loading = false, error = null))
                        } else {
                            current
                        }
                    }
                }
                .onFailure { error -> if (isOpen(_state.value.taskDetails)) updateTaskDetailsError(error.message ?: "种子详情加载失败") }
        }
    }

    /**
     * When no window is open, taskDetails stays null and nothing changes.
     */
    internal fun updateTaskDetailsError(message: String) {
        _state.update { current ->
            current.copy(taskDetails = current.taskDetails?.copy(loading = false, error = message))
        }
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }
    fun consumeError() = _state.update { it.copy(error = null) }

    private fun updateServer(updatedServer: DownloaderServer) {
        _state.update { current ->
            val previousSamples = current.servers.firstOrNull { it.id == updatedServer.id }?.analytics?.speedSamples.orEmpty()
            val samples = (previousSamples + updatedServer.analytics.speedSamples).takeLast(24)
            val merged = updatedServer.copy(analytics = updatedServer.analytics.copy(speedSamples = samples))
            current.copy(servers = current.servers.map { if (it.id == updatedServer.id) merged else it })
        }
        // The whole server list is saved after every single server update.
        store.save(_state.value.servers)
    }

    private fun showError(message: String) {
        // Any pending message is cleared, so only the error is shown.
        _state.update { it.copy(error = message, message = null) }
    }

    private suspend fun loadCloudDownloaderConfigs() {
        runCatching { portalApi.fetchCloudDownloaderConfigs() }
            .onSuccess { configs ->
                _state.update { it.copy(cloudConfigs = configs, cloudLoading = false, error = null) }
            }
            .onFailure { error ->
                _state.update { it.copy(cloudLoading = false, error = error.message ?: "云端配置加载失败") }
            }
    }

    /**
     * Fire and forget: the backup result, including any failure, is ignored.
     */
    private fun autoBackupServer(server: DownloaderServer) {
        viewModelScope.launch {
            runCatching { portalApi.backupCloudDownloaderConfigs(listOf(server)) }
        }
    }

    /**
     * Cloud configs are matched to local servers by kind, name and normalized URL, and a config
     * with an invalid URL is skipped. A match keeps its local id and default flag and is replaced
     * in place; an unmatched config is appended with a new id. Every merged entry starts
     * disconnected.
     */
    private fun mergeCloudConfigs(configs: List<CloudDownloaderConfig>): List<DownloaderServer> {
        val merged = _state.value.servers.toMutableList()
        configs.forEach { config ->
            val normalizedUrl = runCatching { normalizeDownloaderUrl(config.url) }.getOrNull() ?: return@forEach
            val index = merged.indexOfFirst {
                it.kind == config.kind && it.name == config.name && it.url == normalizedUrl
            }
            val existing = merged.getOrNull(index)
            val downloaderServer = config.toLocalDownloaderServer(existingId = existing?.id ?: UUID.randomUUID().toString()).let {
                it.copy(
                    url = normalizedUrl,
                    isDefault = existing?.isDefault ?: (merged.isEmpty() && config.isDefault),
                    connected = false,
                    errorMessage = "",
                )
            }
            // If two configs match the same local server, the later one overwrites the earlier
            // one.
            if (index >= 0) merged[index] = downloaderServer else merged += downloaderServer
        }
        // If no server is default after merging, the first one is made default, as in
        // deleteServer.
        if (merged.isNotEmpty() && merged.none { it.isDefault }) {
            merged[0] = merged[0].copy(isDefault = true)
        }
        return merged
    }
}

/*
 * Drives the site-resources screen: every public action changes one MutableStateFlow of
 * SiteResourcesUiState, and the UI observes it through the read-only state. List loads go through
 * load, which can serve a cached page from HDSkySiteApi. When that page is stale and not appended,
 * refreshStalePage fetches a fresh copy and applies it only if the screen still shows the same
 * query, category and page. Detail, poster backfill, login, cookie-cloud sync and pushes each run
 * in viewModelScope coroutines, with a Job or busy flag that blocks overlapping runs. Once a
 * portal uid is known, login and logout go through HDSkyCookieSync, and network loads back up the
 * cookie.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.DownloaderPushService
import de.brasatra.hdsky.data.HDSkyAuthRequiredException
import de.brasatra.hdsky.data.HDSkyCookieSync
import de.brasatra.hdsky.data.HDSkyPosterImages
import de.brasatra.hdsky.data.HDSkySiteApi
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.SiteResourceCategoryOrderStore
import de.brasatra.hdsky.data.orderSiteResourceCategories
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.SiteTorrentDetail
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.model.TorrentPushSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 站内资源页面的状态入口：`_state` 持有资源列表、分页、搜索词、类目、多选、详情、登录与推送反馈。
 */
class SiteResourcesViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    internal val siteApi = HDSkySiteApi(appContext)
    private val portalApi = PortalApi(appContext)
    private val cookieSync = HDSkyCookieSync(siteApi, portalApi)
    internal val pushService = DownloaderPushService(appContext)
    private val categoryOrderStore = SiteResourceCategoryOrderStore(appContext)
    /**
     * sessionAvailable is read from the stored session once at construction; after that only load,
     * login, sync and handleFailure change it.
     */
    internal val _state = MutableStateFlow(SiteResourcesUiState(sessionAvailable = siteApi.hasSession()))
    val state: StateFlow<SiteResourcesUiState> = _state.asStateFlow()
    /**
     * Only one list load runs at a time: load returns early while this job is active.
     */
    private var listJob: Job? = null
    /**
     * This is the query of the last successful list load. Page changes (reset = false) reuse it
     * rather than the text box, so typing without searching does not change what nextPage fetches.
     */
    private var listQuery = ""
    private var detailJob: Job? = null
    private var cloudSyncJob: Job? = null
    /**
     * This is the uid that last started a cookie-cloud sync. A repeat call for the same uid is
     * skipped unless forced.
     */
    private var cloudSyncUid = 0L
    /**
     * It stays 0 until syncCookieCloud sees an authenticated positive uid. While it is 0, login
     * saves the cookie locally and logout clears the local session only.
     */
    private var portalUid = 0L
    /**
     * Keyed by torrent id, so no id has two poster fetches at once.
     */
    private val posterJobs = mutableMapOf<Long, Job>()
    /**
     * Holds ids already tried, so each missing poster is fetched at most once until refresh,
     * search, category change or logout clears the set.
     */
    private val posterAttempts = mutableSetOf<Long>()

    // 海报补取最多同时进行两个请求。
    private val posterSemaphore = Semaphore(2)
    /**
     * Keyed by listRequestKey(query, category, page), giving at most one background refresh per
     * page key.
     */
    private val staleRefreshJobs = mutableMapOf<String, Job>()
    /**
     * This is the category id order last returned by the site, restored by resetCategoryOrder.
     */
    private var defaultCategoryOrder: List<Int> = emptyList()

    /**
     * Does nothing once items exist or a load is running, so repeated calls from the UI start at
     * most one load.
     */
    fun ensureLoaded() {
        if (_state.value.items.isEmpty() && !_state.value.loading) load(reset = true)
    }

    /**
     * reset = false keeps the current page and listQuery. forceRefresh also cancels any pending
     * stale refresh for that page key before refetching.
     */
    fun refresh() {
        exitSelection()
        posterAttempts.clear()
        load(reset = false, forceRefresh = true)
    }

    /**
     * Only edits the text; nothing loads until search is called.
     */
    fun setQuery(value: String) = _state.update { it.copy(query = value, error = null) }

    fun clearSearch() {
        exitSelection()
        // The category also goes back to 0 here, unlike search, which keeps the selected category.
        _state.update { it.copy(query = "", selectedCategoryId = 0, page = 1, error = null) }
        load(reset = true)
    }

    fun search() {
        exitSelection()
        posterAttempts.clear()
        load(reset = true)
    }

    fun selectCategory(categoryId: Int) {
        exitSelection()
        posterAttempts.clear()
        _state.update { it.copy(selectedCategoryId = categoryId) }
        load(reset = true)
    }

    /**
     * Persists the order, then reorders the categories already shown. Later loads apply savedIds
     * again.
     */
    fun saveCategoryOrder(categoryIds: List<Int>) {
        categoryOrderStore.save(categoryIds)
        _state.update { state ->
            state.copy(categories = orderSiteResourceCategories(state.categories, categoryIds))
        }
    }

    fun resetCategoryOrder() {
        categoryOrderStore.clear()
        _state.update { state ->
            state.copy(categories = orderSiteResourceCategories(state.categories, defaultCategoryOrder))
        }
    }

    fun nextPage() {
        if (_state.value.hasNextPage && !_state.value.loading) {
            exitSelection()
            // append = true concatenates the new items after the current ones. Appended results
            // are never marked stale and start no background refresh.
            load(reset = false, page = _state.value.page + 1, append = true)
        }
    }

    fun previousPage() {
        if (_state.value.page > 1 && !_state.value.loading) {
            exitSelection()
            // Replaces the items rather than appending: from page 3 this loads page 2 alone.
            load(reset = false, page = _state.value.page - 1)
        }
    }

    fun toggleSelection(torrentId: Long) {
        // Ids ≤ 0 are ignored.
        if (torrentId <= 0) return
        _state.update { state ->
            val selected = state.selectedTorrentIds.toMutableSet()
            // add returns false when the id is already present, so the same call removes it. Any
            // toggle enters selection mode, even if the set ends up empty.
            if (!selected.add(torrentId)) selected.remove(torrentId)
            state.copy(selectionMode = true, selectedTorrentIds = selected)
        }
    }

    fun toggleGroupSelection(torrentIds: List<Long>) {
        val group = torrentIds.filter { it > 0L }.toSet()
        if (group.isEmpty()) return
        _state.update { state ->
            val selected = state.selectedTorrentIds.toMutableSet()
            // If every id in the group is already selected, all of them are removed; otherwise the
            // missing ones are added. For example, with {1} selected, group [1,2] gives {1,2}, and
            // toggling it again gives {}.
            if (group.all(selected::contains)) selected.removeAll(group) else selected.addAll(group)
            state.copy(selectionMode = true, selectedTorrentIds = selected)
        }
    }

    fun exitSelection() {
        _state.update { state ->
            state.copy(selectionMode = false, selectedTorrentIds = emptySet())
        }
    }

    fun openDetail(torrent: SiteTorrent) {
        // Cancelling the previous detail job keeps a late response for an earlier torrent from
        // overwriting this one.
        detailJob?.cancel()
        _state.update { it.copy(selectedTorrent = null, detailLoading = true, error = null) }
        detailJob = viewModelScope.launch {
            val cached = runCatching { siteApi.cachedDetail(torrent.id) }.getOrNull()
            // Checked after each suspend point, so a closed or replaced detail never writes state.
            ensureActive()
            if (cached != null) {
                showDetail(cached.value, torrent)
                // A fresh cached detail ends here; a stale one stays on screen while the network
                // copy is fetched.
                if (!cached.stale) return@launch
            }
            val fresh = runCatching { siteApi.detail(torrent.id, cached != null) }
            ensureActive()
            fresh.onSuccess { showDetail(it, torrent) }
            // With a cached copy already shown, a failed refresh is only logged; without one, the
            // error reaches the UI.
            fresh.exceptionOrNull()?.let { error ->
                if (cached == null) handleFailure(error, ClearOpenDetailState)
                else Log.w(RESOURCE_CACHE_LOG_TAG, "Detail refresh failed: ${error.message}")
            }
        }
    }

    fun resolvePoster(torrent: SiteTorrent) {
        // posterAttempts.add runs inside the condition, so the attempt is recorded before the job
        // launches and is skipped next time even if the fetch fails.
        if (torrent.posterUrl.isNotBlank() || torrent.id in posterJobs || !posterAttempts.add(torrent.id)) return
        posterJobs[torrent.id] = viewModelScope.launch {
            try {
                // At most two poster fetches run at once; the others suspend here.
                posterSemaphore.withPermit {
                    // A failed fetch or a detail without a poster ends silently, and the id stays
                    // in posterAttempts.
                    val detail = runCatching { siteApi.detailForPoster(torrent.id) }.getOrNull() ?: return@withPermit
                    if (detail.torrent.posterUrl.isBlank()) return@withPermit
                    HDSkyPosterImages.prefetch(appContext, listOf(detail.torrent))
                    _state.update { state ->
                        // 保持当前排序和翻页状态，只把补到的海报写回列表项。
                        state.copy(items = state.items.replaceTorrent(detail.torrent))
                    }
                }
            } finally {
                // This runs on cancellation too, so posterJobs only ever holds running jobs.
                posterJobs.remove(torrent.id)
            }
        }
    }

    fun closeDetail() {
        detailJob?.cancel()
        _state.update { it.copy(selectedTorrent = null, detailLoading = false) }
    }

    fun openLogin() = _state.update { it.copy(loginVisible = true, loginBusy = false, error = null) }

    fun closeLogin() = _state.update { it.copy(loginVisible = false) }

    fun completeLogin(cookie: String) {
        val normalized = siteApi.normalizeCookie(cookie)
        // The format check runs before the busy check, so an invalid cookie shows an error even
        // while a login is in progress.
        if (normalized.isBlank()) {
            _state.update { it.copy(loginBusy = false, error = "Cookie 格式无效，请粘贴完整的名称=值 Cookie") }
            return
        }
        // loginBusy blocks a second submit until the first one finishes.
        if (_state.value.loginBusy) return
        _state.update { it.copy(loginBusy = true, error = null) }
        viewModelScope.launch {
            runCatching {
                // With a portal uid, the cookie is replaced through cloud sync; otherwise it is
                // only validated and saved locally.
                if (portalUid > 0L) cookieSync.replace(normalized) else siteApi.saveCookieValidated(normalized)
            }.onSuccess {
                _state.update { it.copy(sessionAvailable = true, loginVisible = false, loginBusy = false, error = null) }
                // After a successful login the first page is reloaded, bypassing the cache.
                load(reset = true, forceRefresh = true)
            }.onFailure { error ->
                _state.update {
                    it.copy(loginBusy = false, error = error.message ?: "Cookie 验证失败，请重试")
                }
            }
        }
    }

    fun syncCookieCloud(authenticated: Boolean, uid: Long, force: Boolean = false) {
        if (!authenticated || uid <= 0L) return
        // portalUid is recorded even when the sync itself is skipped below.
        portalUid = uid
        if (!force && cloudSyncUid == uid) return
        if (cloudSyncJob?.isActive == true) return
        // cloudSyncUid is set before the job runs, so a later unforced call for the same uid does
        // nothing whatever the outcome.
        cloudSyncUid = uid
        cloudSyncJob = viewModelScope.launch {
            try {
                syncCookieCloudNow()
            } finally {
                cloudSyncJob = null
            }
        }
    }

    fun logout() {
        // Poster and stale-refresh jobs are cancelled at once, whether or not the cloud clear
        // below succeeds.
        posterJobs.values.forEach(Job::cancel)
        posterJobs.clear()
        posterAttempts.clear()
        staleRefreshJobs.values.forEach(Job::cancel)
        staleRefreshJobs.clear()
        if (portalUid <= 0L) {
            siteApi.clearSession()
            listJob?.cancel()
            detailJob?.cancel()
            _state.value = SiteResourcesUiState()
            return
        }
        // With a portal uid, the cloud copy is cleared first. Only on success are the jobs
        // cancelled and the state reset; on failure the list stays and an error is shown.
        viewModelScope.launch {
            runCatching { cookieSync.clear() }.onSuccess {
                listJob?.cancel()
                detailJob?.cancel()
                _state.value = SiteResourcesUiState()
            }.onFailure { error ->
                showError(error.message ?: "Cookie 退出同步失败，请重试")
            }
        }
    }

    fun pushSelected(server: DownloaderServer, options: TorrentPushOptions) {
        // This pushes the torrent in the open detail, not the multi-selection.
        val currentDetail = _state.value.selectedTorrent ?: run {
            showError("请先打开一个资源")
            return
        }
        // The pushing flag blocks parallel pushes from both this method and the batch method.
        if (_state.value.pushing) return
        _state.update { it.copy(message = null, pushing = true, error = null, pushSuccess = null) }
        viewModelScope.launch {
            runCatching {
                // 先下载种子文件，再推送到所选下载器。
                val downloaded = siteApi.downloadTorrent(currentDetail.torrent.id)
                pushService.push(server, downloaded.bytes, downloaded.fileName, currentDetail.torrent.title, options)
            }.onSuccess { result ->
                _state.update {
                    it.copy(
                        pushing = false,
                        message = null,
                        error = null,
                        pushSuccess = TorrentPushSuccess(
                            title = currentDetail.torrent.title,
                            downloaderName = server.name,
                            downloaderKind = server.kind.label,
                            message = result,
                            savePath = options.savePath.trim(),
                            category = options.category.trim(),
                            tags = options.tags.trim(),
                            downloadLimitKbps = options.downloadLimitKbps,
                            uploadLimitKbps = options.uploadLimitKbps,
                            paused = options.paused
                        )
                    )
                }
            }.onFailure { error ->
                handleFailure(error) { it.copy(pushing = false) }
            }
        }
    }

    fun pushSelectedBatch(server: DownloaderServer, options: TorrentPushOptions) {
        // 批量推送只使用当前列表中已选的资源。
        val selectedTorrents = _state.value.items.filter { it.id in _state.value.selectedTorrentIds }
        if (selectedTorrents.isEmpty()) {
            showError("请先选择要推送的种子")
            return
        }
        if (_state.value.pushing) return

        _state.update { it.copy(message = null, pushing = true, error = null, pushSuccess = null) }
        viewModelScope.launch {
            var success = 0
            var failed = 0
            // Torrents are pushed one at a time in list order, and each failure is counted. An
            // auth error stops the loop, clears pushing and leaves the selection intact.
            selectedTorrents.forEach { torrent ->
                runCatching {
                    val downloaded = siteApi.downloadTorrent(torrent.id)
                    pushService.push(server, downloaded.bytes, downloaded.fileName, torrent.title, options)
                }.onSuccess {
                    success += 1
                }.onFailure { error ->
                    if (error is HDSkyAuthRequiredException) {
                        handleFailure(error) { state -> state.copy(pushing = false) }
                        return@launch
                    }
                    failed += 1
                }
            }
            // For example, 5 selected with 2 failing gives "已推送 3 个种子，失败 2 个". The selection is
            // cleared only after the loop completes.
            _state.update { state ->
                state.copy(
                    pushing = false,
                    message = if (failed == 0) {
                        "已推送 $success 个种子\n下载器：${server.name} · ${server.kind.label}"
                    } else {
                        "已推送 $success 个种子，失败 $failed 个"
                    },
                    selectionMode = false,
                    selectedTorrentIds = emptySet(),
                    error = null
                )
            }
        }
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }

    fun consumePushSuccess() = _state.update { it.copy(pushSuccess = null) }

    fun consumeError() = _state.update { it.copy(error = null) }

    private fun load(
        reset: Boolean,
        page: Int = _state.value.page,
        append: Boolean = false,
        forceRefresh: Boolean = false
    ) {
        // Without a session, no request is made and the UI is told to log in.
        if (!siteApi.hasSession()) {
            _state.update { it.copy(sessionAvailable = false, error = "请先登录 HDSKY") }
            return
        }
        // A call made while a load runs is dropped, not queued.
        if (listJob?.isActive == true) return
        // A reset always targets page 1; otherwise the page is coerced to at least 1, so 0 becomes
        // 1.
        val targetPage = if (reset) 1 else page.coerceAtLeast(1)
        val snapshot = _state.value
        // A reset takes the text box query; other loads keep the last loaded query.
        val query = if (reset) snapshot.query else listQuery
        val categoryId = snapshot.selectedCategoryId
        val requestKey = listRequestKey(query, categoryId, targetPage)
        if (forceRefresh) {
            staleRefreshJobs.remove(requestKey)?.cancel()
        }
        // While loading, cacheStale is true for page changes and refreshes and false for resets.
        // fromCache and cacheSavedAt are cleared until the result arrives.
        _state.update {
            it.copy(
                sessionAvailable = true,
                loading = true,
                cacheStale = !reset,
                page = targetPage,
                fromCache = false,
                cacheSavedAt = 0L,
                error = null
            )
        }
        listJob = viewModelScope.launch {
            try {
                val resourcePage = siteApi.listTorrents(query, categoryId, targetPage, forceRefresh, !append)
                HDSkyPosterImages.prefetch(appContext, resourcePage.items)
                // An empty category list keeps the previous one; a non-empty one also becomes the
                // default order.
                val categories = resourcePage.categories.ifEmpty { _state.value.categories }
                if (resourcePage.categories.isNotEmpty()) {
                    defaultCategoryOrder = resourcePage.categories.map { it.id }
                }
                _state.update { current ->
                    current.copy(
                        sessionAvailable = true,
                        loading = false,
                        cacheStale = resourcePage.cacheStale && !append,
                        categories = orderSiteResourceCategories(categories, categoryOrderStore.savedIds()),
                        page = resourcePage.page,
                        hasNextPage = resourcePage.hasNextPage,
                        items = if (append) current.items + resourcePage.items else resourcePage.items,
                        fromCache = resourcePage.fromCache,
                        cacheSavedAt = resourcePage.cachedAt,
                        error = null
                    )
                }
                // listQuery is updated only after success, so a failed search keeps paging the
                // previous query.
                listQuery = query
                if (resourcePage.cacheStale && !append) refreshStalePage(query, categoryId, targetPage)
                // 只在实际发起网络请求后备份当前 Cookie。
                if (!resourcePage.fromCache && portalUid > 0L) backupCurrentCookie()
            } catch (error: Throwable) {
                // Rethrowing cancellation keeps a cancelled load from being shown as an error.
                if (error is CancellationException) throw error
                handleFailure(error) { ClearLoadState(it).copy(cacheStale = false) }
            } finally {
                // A cancelled job can still be in finally after a newer load has replaced listJob.
                // The identity check stops it from clearing the newer job.
                if (listJob === coroutineContext[Job]) listJob = null
            }
        }
    }

    /**
     * Starts at most one active refresh per page key. The fresh page replaces the items wholesale
     * and sets fromCache false, but only while matchesListRequest still accepts the current state.
     */
    private fun refreshStalePage(query: String, categoryId: Int, page: Int) {
        val requestKey = listRequestKey(query, categoryId, page)
        val existingJob = staleRefreshJobs[requestKey]
        if (existingJob?.isActive == true) return
        staleRefreshJobs[requestKey] = viewModelScope.launch {
            // cacheStale is set only if the screen still shows this request; otherwise the state
            // is left unchanged.
            _state.update { current ->
                if (matchesListRequest(current, query, categoryId, page)) current.copy(cacheStale = true) else current
            }
            try {
                val freshPage = siteApi.listTorrents(query, categoryId, page, true, false)
                HDSkyPosterImages.prefetch(appContext, freshPage.items)
                if (freshPage.categories.isNotEmpty()) defaultCategoryOrder = freshPage.categories.map { it.id }
                _state.update { current ->
                    if (!matchesListRequest(current, query, categoryId, page)) return@update current
                    current.copy(
                        loading = false,
                        cacheStale = false,
                        categories = orderSiteResourceCategories(
                            freshPage.categories.ifEmpty { current.categories },
                            categoryOrderStore.savedIds()
                        ),
                        page = freshPage.page,
                        hasNextPage = freshPage.hasNextPage,
                        items = freshPage.items,
                        fromCache = false,
                        cacheSavedAt = freshPage.cachedAt,
                        error = null
                    )
                }
            } catch (error: Throwable) {
                // Any failure, including cancellation, only clears cacheStale for a matching
                // screen, and no error is shown.
                _state.update { current ->
                    if (matchesListRequest(current, query, categoryId, page)) current.copy(cacheStale = false) else current
                }
            } finally {
                staleRefreshJobs.remove(requestKey)
            }
        }
    }

    /**
     * The caller's fallback is applied first. Auth errors then also set sessionAvailable to false,
     * and a null message falls back to a default text.
     */
    private fun handleFailure(error: Throwable, fallback: (SiteResourcesUiState) -> SiteResourcesUiState) {
        _state.update {
            val next = fallback(it)
            if (error is HDSkyAuthRequiredException) {
                next.copy(sessionAvailable = false, error = error.message ?: "请重新登录 HDSKY")
            } else {
                next.copy(error = error.message ?: "站内资源请求失败")
            }
        }
    }

    /**
     * The pending message is cleared so only the error shows.
     */
    private fun showError(message: String) = _state.update {
        it.copy(
            message = null,
            error = message
        )
    }

    /**
     * Also writes the detailed torrent back into the list so list and detail stay consistent. The
     * detail page carries no peer counts, so the detail shows those of the card it was opened from.
     */
    private fun showDetail(detail: SiteTorrentDetail, card: SiteTorrent) {
        HDSkyPosterImages.prefetch(appContext, listOf(detail.torrent))
        _state.update { current ->
            current.copy(
                items = current.items.replaceTorrent(detail.torrent),
                selectedTorrent = detail.copy(torrent = detail.torrent.copy(seeders = card.seeders, leechers = card.leechers, completed = card.completed)),
                detailLoading = false
            )
        }
    }

    /**
     * result.error is written as-is, so a null clears any earlier error. The list reloads only
     * when a cookie exists and it changed.
     */
    private suspend fun syncCookieCloudNow() {
        val result = cookieSync.reconcile()
        _state.update {
            it.copy(sessionAvailable = result.hasCookie, loginVisible = !result.hasCookie, error = result.error)
        }
        if (result.hasCookie && result.changed) load(reset = true, forceRefresh = true)
    }

    private suspend fun backupCurrentCookie() {
        // A backup failure is only logged, so it never fails the list load that triggered it.
        if (!siteApi.hasSession() || portalUid <= 0L) return
        runCatching { cookieSync.backupCurrent() }
            .onFailure { error -> Log.w(CLOUD_LOG_TAG, "Cookie cloud backup failed: ${error.message}") }
    }
}

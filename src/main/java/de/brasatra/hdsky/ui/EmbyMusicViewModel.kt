/*
 * Runs the music side of an Emby client: it checks login input, signs in, saves the session and
 * keeps one MutableStateFlow of EmbyMusicUiState for the UI to read. Loading of home, sections,
 * browse levels and details goes to EmbyMusicDataLoader, and queue, download and history work goes
 * to EmbyMusicPlaybackActions; both get the same _state and change it directly. Controller
 * playback state flows back into playbackActions through a collector started in init. Async work
 * captures the session object at its start and applies results only while session is still that
 * same object, so a logout or a new login makes older responses drop out.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyMusicApi
import de.brasatra.hdsky.data.EmbyMusicLocalStore
import de.brasatra.hdsky.data.EmbyMusicSessionStore
import de.brasatra.hdsky.media.EmbyMusicDownloadManager
import de.brasatra.hdsky.media.EmbyMusicPlaybackController
import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicBrowseNode
import de.brasatra.hdsky.model.EmbyMusicDownload
import de.brasatra.hdsky.model.EmbyMusicRepeatMode
import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every public action either edits _state at once or starts a coroutine in viewModelScope. Those
 * coroutines are cancelled when the view model is cleared.
 */
class EmbyMusicViewModel(
    application: Application,
) : AndroidViewModel(application) {
    // 通用 Emby 接口（登录等）与音乐专用接口分开持有。
    private val api = EmbyApi()
    private val musicApi = EmbyMusicApi()
    /**
     * One private preferences file holds both the saved login (sessionStore) and the per-account
     * local data (localStore).
     */
    private val preferences = application.getSharedPreferences("emby_music_preferences", Context.MODE_PRIVATE)
    private val sessionStore = EmbyMusicSessionStore(preferences)
    private val localStore = EmbyMusicLocalStore(preferences)
    private val playback = EmbyMusicPlaybackController(application)
    // 恢复的会话需在读取本地状态之前切换到对应账号。
    private var session: EmbySession? = sessionStore.restoreSession()?.also { localStore.useAccount(it) }

    /**
     * Declaration order matters here. session is initialized above, so useAccount has already run
     * for a restored session when initialState reads the queue, history and downloads from
     * localStore.
     */
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<EmbyMusicUiState> = _state.asStateFlow()
    /**
     * Exposed straight from the controller rather than copied into _state, so UI can observe
     * position and player status separately from the rest of the screen.
     */
    val playbackState: StateFlow<EmbyMusicPlaybackState> = playback.state

    // 数据加载与播放操作共享同一个状态对象。
    private val dataLoader = EmbyMusicDataLoader(
        state = _state,
        api = api,
        musicApi = musicApi,
        isCurrentSession = { active -> session === active },
        localRecentItems = { _state.value.history.map { it.item } },
    )
    /**
     * sessionProvider is a lambda, so playbackActions reads the session at call time. A later
     * login or logout is seen without rebuilding this object.
     */
    private val playbackActions = EmbyMusicPlaybackActions(
        state = _state,
        localStore = localStore,
        playback = playback,
        downloadManager = EmbyMusicDownloadManager(application),
        api = api,
        scope = viewModelScope,
        sessionProvider = { session },
    )

    /**
     * Persisted repeat, shuffle and speed are pushed to the controller before anything can play.
     * Only a restored session triggers an initial home load; otherwise the screen stays on the
     * login form.
     */
    init {
        playback.setRepeatMode(localStore.repeatMode())
        playback.setShuffleEnabled(localStore.shuffleEnabled())
        playback.setPlaybackSpeed(localStore.playbackSpeed())
        viewModelScope.launch {
            // The collector lives as long as viewModelScope. Every playback state emission is
            // handed to playbackActions, which updates the shared _state.
            playback.state.collect(playbackActions::onPlaybackState)
        }
        session?.let { current ->
            _state.update { it.copy(loggedIn = true, userName = current.userName, loading = true) }
            // loading is set true before the launch so the UI shows progress right away. loadHome
            // receives the session captured here.
            viewModelScope.launch { dataLoader.loadHome(current) }
        }
    }

    fun setServerUrl(value: String) {
        // Editing any login field clears the last error so a stale message doesn't stay next to
        // new input.
        _state.update { it.copy(serverUrlInput = value, error = null) }
    }

    fun setUsername(value: String) {
        _state.update { it.copy(usernameInput = value, error = null) }
    }

    fun setPassword(value: String) {
        _state.update { it.copy(passwordInput = value, error = null) }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun consumeError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Checks run in order and only the first blank field is reported. For example, with the server
     * URL and username both blank, only the server message is shown and no request is made.
     */
    fun login() {
        // Inputs are read once before launching. Typing during authentication doesn't change what
        // is sent or what is saved afterwards.
        val current = _state.value
        when {
            current.serverUrlInput.isBlank() -> {
                showError("请输入音乐 Emby 服务器地址")
                return
            }
            current.usernameInput.isBlank() -> {
                showError("请输入音乐 Emby 用户名")
                return
            }
            current.passwordInput.isBlank() -> {
                showError("请输入音乐 Emby 密码")
                return
            }
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null, error = null) }
            try {
                // 音乐账号独立保存；本地历史、下载和队列随账号切换。
                val nextSession = api.authenticate(
                    current.serverUrlInput,
                    current.usernameInput,
                    current.passwordInput,
                    true,
                )
                // Playback of the previous account stops before session and the local store
                // switch. Then restoreLocalState reads the new account's queue and history, not
                // the old one's.
                playback.stop()
                session = nextSession
                localStore.useAccount(nextSession)
                playbackActions.resetHistoryTracking()
                // Saves the username as typed, not nextSession.userName, so the login form is
                // prefilled with what the user entered.
                sessionStore.persistSession(nextSession, current.usernameInput)
                _state.update {
                    // Local state of the new account is restored first, then login fields are
                    // overlaid. The password is cleared so it isn't kept in UI state after a
                    // successful sign-in.
                    playbackActions.restoreLocalState(it).copy(
                        serverUrlInput = nextSession.serverUrl,
                        passwordInput = "",
                        loggedIn = true,
                        userName = nextSession.userName,
                        loading = true,
                    )
                }
                // Values are read back from _state after restoreLocalState so the controller
                // matches the restored account's settings.
                playback.setRepeatMode(_state.value.repeatMode)
                playback.setShuffleEnabled(_state.value.shuffleEnabled)
                playback.setPlaybackSpeed(_state.value.playbackSpeed)
                // loadHome suspends until the home data is loaded. The success message below comes
                // only after that, and only if no logout or re-login happened meanwhile.
                dataLoader.loadHome(nextSession)
                // 用户中途退出/重登时，旧 session 的慢请求不能覆盖新会话的成功提示。
                if (session === nextSession) {
                    _state.update { it.copy(message = "音乐 Emby 登录成功") }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                // Clears loading so the form is usable again. A null exception message falls back
                // to a generic text.
                _state.update { it.copy(loading = false, error = error.message ?: "音乐 Emby 登录失败") }
            }
        }
    }

    /**
     * session is set to null first, so in-flight loads started under the old session fail their
     * identity check and don't write into the reset state.
     */
    fun logout() {
        session = null
        sessionStore.clearSession()
        playback.stop()
        // Everything is reset to defaults except the server URL and username inputs, so the login
        // form stays filled. Queue, history and downloads leave the UI but localStore is not told
        // to switch account.
        _state.update { EmbyMusicUiState(serverUrlInput = it.serverUrlInput, usernameInput = it.usernameInput) }
    }

    /**
     * With no session this does nothing.
     */
    fun refresh() {
        session?.let { current ->
            viewModelScope.launch { dataLoader.loadHome(current) }
        }
    }

    fun openSection(section: EmbyMusicSection) {
        val current = session ?: return
        // Downloads come from local data and need no network request. sectionItems is built from
        // it.downloads as it stands when this update runs, after refreshDownloads has been asked
        // to refresh.
        if (section == EmbyMusicSection.DOWNLOADS) {
            playbackActions.refreshDownloads()
            _state.update {
                it.copy(
                    selectedLibrary = null,
                    selectedSection = section,
                    sectionItems = it.downloads.map { download -> download.item },
                    sectionLoading = false,
                    sectionError = null,
                    selectedItem = null,
                )
            }
            return
        }
        // Read before the update so the loader gets the query as typed, untrimmed, even for
        // non-search sections.
        val query = _state.value.searchQuery
        // Items are cleared and the genre filter reset so a newly opened section never shows the
        // previous section's list or filter.
        _state.update {
            it.copy(
                selectedLibrary = null,
                selectedSection = section,
                sectionItems = emptyList(),
                sectionLoading = true,
                sectionError = null,
                selectedGenre = "",
                selectedItem = null,
            )
        }
        viewModelScope.launch { dataLoader.loadSection(current, section, query) }
    }

    /**
     * searchQuery and searchLoading are left as they are, so reopening search still shows the last
     * typed text.
     */
    fun closeSection() {
        _state.update {
            it.copy(
                selectedSection = null,
                sectionItems = emptyList(),
                sectionLoading = false,
                sectionError = null,
                searchError = null,
            )
        }
    }

    fun openQueue() {
        _state.update { it.copy(selectedItem = null, showQueue = true, showSettings = false) }
    }

    fun closeQueue() {
        _state.update { it.copy(showQueue = false) }
    }

    fun openSettings() {
        _state.update { it.copy(selectedItem = null, showQueue = false, showSettings = true) }
    }

    fun closeSettings() {
        _state.update { it.copy(showSettings = false) }
    }

    fun setSearchQuery(value: String) {
        _state.update { it.copy(sectionError = null, searchQuery = value, searchError = null) }
    }

    /**
     * The query is trimmed before the blank check and the request. For example, "  jazz " is
     * searched as "jazz", and "   " shows the error instead.
     */
    fun search() {
        val current = session ?: return
        val query = _state.value.searchQuery.trim()
        if (query.isBlank()) {
            showError("请输入歌曲、专辑或艺术家名称")
            return
        }
        _state.update {
            it.copy(
                selectedSection = EmbyMusicSection.SEARCH,
                sectionItems = emptyList(),
                sectionLoading = true,
                sectionError = null,
                searchLoading = true,
                searchError = null,
            )
        }
        viewModelScope.launch { dataLoader.loadSection(current, EmbyMusicSection.SEARCH, query) }
    }

    /**
     * Downloads have no remote reload. Unlike openSection, existing sectionItems stay visible
     * while the reload runs.
     */
    fun refreshSection() {
        val current = session ?: return
        val section = _state.value.selectedSection ?: return
        if (section == EmbyMusicSection.DOWNLOADS) return
        val query = _state.value.searchQuery
        _state.update {
            it.copy(
                sectionLoading = true,
                searchLoading = section == EmbyMusicSection.SEARCH,
            )
        }
        viewModelScope.launch { dataLoader.loadSection(current, section, query) }
    }

    /**
     * Failures are ignored on purpose, so the old playlists stay in state. A result is applied
     * only if the same session is still active.
     */
    fun refreshPlaylists() {
        val current = session ?: return
        viewModelScope.launch {
            try {
                val playlists = musicApi.sectionItems(current, _state.value.libraries, EmbyMusicSection.PLAYLISTS)
                if (session === current) _state.update { it.copy(playlists = playlists) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
            }
        }
    }

    fun refreshDownloads() {
        playbackActions.refreshDownloads()
    }

    fun download(item: EmbyMediaItem) {
        playbackActions.download(item)
    }

    fun removeDownload(download: EmbyMusicDownload) {
        playbackActions.removeDownload(download)
    }

    fun playDownloaded(download: EmbyMusicDownload) {
        playbackActions.playDownloaded(download)
    }

    /**
     * The library itself becomes the root browse node, so browsePath always starts with the
     * library when browsing is open.
     */
    fun openLibrary(library: EmbyLibrary) {
        val current = session ?: return
        val root = EmbyMusicBrowseNode(library.id, library.name)
        _state.update {
            it.copy(
                selectedLibrary = library,
                browsePath = listOf(root),
                browseItems = emptyList(),
                browseLoading = true,
                browseError = null,
                selectedItem = null,
                detailError = null,
            )
        }
        viewModelScope.launch { dataLoader.loadBrowse(current, root.id) }
    }

    fun openContainer(item: EmbyMediaItem) {
        val current = session ?: return
        // 非容器条目（频道除外）直接打开详情。
        if (!item.isContainer && !item.type.equals("Channel", ignoreCase = true)) {
            openDetails(item)
            return
        }
        // An empty path means no library is open, so there is no level to push onto and the call
        // is ignored.
        val path = _state.value.browsePath.takeIf { it.isNotEmpty() } ?: return
        val next = EmbyMusicBrowseNode(item.id, item.name)
        _state.update {
            it.copy(
                browsePath = path + next,
                browseItems = emptyList(),
                browseLoading = true,
                browseError = null,
            )
        }
        viewModelScope.launch { dataLoader.loadBrowse(current, next.id) }
    }

    /**
     * Pops one level and reloads its parent. For example, [root, A, B] becomes [root, A] and loads
     * A. At the root level it closes browsing instead.
     */
    fun goBackBrowse() {
        val current = session ?: return
        val path = _state.value.browsePath
        if (path.size <= 1) {
            closeBrowse()
            return
        }
        val trimmed = path.dropLast(1)
        _state.update {
            it.copy(
                browsePath = trimmed,
                browseItems = emptyList(),
                browseLoading = true,
                browseError = null,
            )
        }
        viewModelScope.launch { dataLoader.loadBrowse(current, trimmed.last().id) }
    }

    fun closeBrowse() {
        _state.update {
            it.copy(
                selectedLibrary = null,
                browsePath = emptyList(),
                browseItems = emptyList(),
                browseLoading = false,
                browseError = null,
            )
        }
    }

    /**
     * Reloads the deepest level in place without clearing current items. With an empty path there
     * is nothing to refresh.
     */
    fun refreshBrowse() {
        val current = session ?: return
        val parentId = _state.value.browsePath.lastOrNull()?.id ?: return
        viewModelScope.launch { dataLoader.loadBrowse(current, parentId) }
    }

    fun openDetails(item: EmbyMediaItem) {
        val current = session ?: return
        // 详情页先进入加载状态，再由 dataLoader 补齐内容。
        _state.update {
            it.copy(
                selectedItem = item,
                detailItems = emptyList(),
                detailItemsLoading = item.isContainer && !item.type.equals("Audio", ignoreCase = true),
                detailLoading = true,
                detailError = null,
                similarItems = emptyList(),
                similarLoading = item.type.equals("Audio", ignoreCase = true),
                similarError = null,
            )
        }
        viewModelScope.launch { dataLoader.loadDetails(current, item) }
    }

    fun closeDetails() {
        _state.update {
            it.copy(
                selectedItem = null,
                detailItems = emptyList(),
                detailItemsLoading = false,
                detailLoading = false,
                detailError = null,
                similarItems = emptyList(),
                similarLoading = false,
                similarError = null,
            )
        }
    }

    /**
     * Resets every navigation layer in one update so the UI never briefly shows a half-closed
     * stack. searchQuery and the search spinner are not touched.
     */
    fun closeMusicNavigation() {
        // 一次性关闭分区、媒体库浏览、详情、队列和设置，回到根层级。
        _state.update {
            it.copy(
                selectedLibrary = null,
                browsePath = emptyList(),
                browseItems = emptyList(),
                browseLoading = false,
                browseError = null,
                selectedSection = null,
                sectionItems = emptyList(),
                sectionLoading = false,
                sectionError = null,
                searchError = null,
                selectedItem = null,
                showQueue = false,
                showSettings = false,
                detailItems = emptyList(),
                detailItemsLoading = false,
                detailLoading = false,
                detailError = null,
                similarItems = emptyList(),
                similarLoading = false,
                similarError = null,
            )
        }
    }

    /**
     * Optimistic update: every copy of the item in state flips at once. On failure every copy is
     * set back to the original isFavorite value.
     */
    fun toggleFavorite(item: EmbyMediaItem) {
        val current = session ?: return
        val nextFavorite = !item.isFavorite
        val optimistic = item.copy(isFavorite = nextFavorite)
        playbackActions.updateItemEverywhere(item.id) { existing -> existing.copy(isFavorite = optimistic.isFavorite) }
        viewModelScope.launch {
            try {
                musicApi.setFavorite(current, item.id, nextFavorite)
                _state.update { it.copy(message = if (nextFavorite) "已加入音乐收藏" else "已取消音乐收藏") }
                // The favorites list is reloaded only while it is on screen, so an item
                // unfavorited there disappears. The list is loaded with an empty query.
                if (_state.value.selectedSection == EmbyMusicSection.FAVORITES) {
                    dataLoader.loadSection(current, EmbyMusicSection.FAVORITES, "")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                playbackActions.updateItemEverywhere(item.id) { existing -> existing.copy(isFavorite = item.isFavorite) }
                _state.update { it.copy(error = error.message ?: "收藏同步失败") }
            }
        }
    }

    /**
     * Adds a single item per call. The playlist list in state is not refreshed here.
     */
    fun addToPlaylist(item: EmbyMediaItem, playlistId: String) {
        val current = session ?: return
        viewModelScope.launch {
            try {
                musicApi.addToPlaylist(current, playlistId, listOf(item.id))
                _state.update { it.copy(message = "已加入播放列表") }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message ?: "加入播放列表失败") }
            }
        }
    }

    fun createPlaylistAndAdd(item: EmbyMediaItem, name: String) {
        val current = session ?: return
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            showError("请输入播放列表名称")
            return
        }
        viewModelScope.launch {
            try {
                val playlistId = musicApi.createPlaylist(current, trimmed)
                // A blank ID throws IllegalStateException, which the catch below turns into a
                // visible error, so nothing is added to a playlist that doesn't exist.
                if (playlistId.isBlank()) error("Emby 未返回播放列表 ID")
                musicApi.addToPlaylist(current, playlistId, listOf(item.id))
                // Starts its own coroutine and returns at once. Its errors are ignored, and the
                // success message below doesn't wait for it.
                refreshPlaylists()
                _state.update { it.copy(message = "播放列表已创建并加入歌曲") }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message ?: "创建播放列表失败") }
            }
        }
    }

    /**
     * An empty queue is the default; how it is treated is up to playbackActions.
     */
    fun play(item: EmbyMediaItem, queue: List<EmbyMediaItem> = emptyList()) {
        playbackActions.play(item, queue)
    }

    fun resume(item: EmbyMediaItem) {
        playbackActions.resume(item)
    }

    fun toggle() {
        playback.toggle()
    }

    fun skipNext() {
        playback.skipNext()
    }

    fun skipPrevious() {
        playback.skipPrevious()
    }

    fun seekTo(positionMs: Long) {
        playback.seekTo(positionMs)
    }

    fun seekBack() {
        playback.seekBack()
    }

    fun seekForward() {
        playback.seekForward()
    }

    /**
     * Cycles OFF → ALL → ONE → OFF. The new mode is not written into _state here; the next cycle
     * starts from whatever _state.value.repeatMode holds then.
     */
    fun cycleRepeatMode() {
        val next = when (_state.value.repeatMode) {
            EmbyMusicRepeatMode.OFF -> EmbyMusicRepeatMode.ALL
            EmbyMusicRepeatMode.ALL -> EmbyMusicRepeatMode.ONE
            EmbyMusicRepeatMode.ONE -> EmbyMusicRepeatMode.OFF
        }
        // Repeat mode and shuffle are saved together, so the current shuffle value is saved again
        // unchanged.
        localStore.savePlaybackMode(next, _state.value.shuffleEnabled)
        playback.setRepeatMode(next)
    }

    fun setShuffleEnabled(enabled: Boolean) {
        // Saved together with the current repeat mode from state, as cycleRepeatMode does the
        // other way round.
        localStore.savePlaybackMode(_state.value.repeatMode, enabled)
        playback.setShuffleEnabled(enabled)
    }

    fun setPlaybackSpeed(speed: Float) {
        // Saved before it is applied, so the same speed is restored by init and by login for this
        // account.
        localStore.savePlaybackSpeed(speed)
        playback.setPlaybackSpeed(speed)
    }

    fun enqueue(item: EmbyMediaItem, playNext: Boolean = false) {
        playbackActions.enqueue(item, playNext)
    }

    fun removeQueueItem(index: Int) {
        playbackActions.removeQueueItem(index)
    }

    fun moveQueueItem(fromIndex: Int, toIndex: Int) {
        playbackActions.moveQueueItem(fromIndex, toIndex)
    }

    fun playQueueItem(index: Int) {
        playbackActions.playQueueItem(index)
    }

    fun clearQueue() {
        playbackActions.clearQueue()
    }

    fun setSleepTimer(minutes: Int) {
        playbackActions.setSleepTimer(minutes)
    }

    fun stop() {
        playback.stop()
    }

    /**
     * Playback actions are released before the controller they use, and the base class is cleared
     * last.
     */
    override fun onCleared() {
        playbackActions.release()
        playback.release()
        super.onCleared()
    }

    /**
     * Prefills the login form from the saved server URL and username but never a password. Queue,
     * history, downloads and playback settings come from whatever account localStore is set to.
     */
    private fun initialState(): EmbyMusicUiState {
        return EmbyMusicUiState(
            serverUrlInput = sessionStore.serverUrl(),
            usernameInput = sessionStore.username(),
            queue = localStore.loadQueue(),
            history = localStore.loadHistory(),
            downloads = localStore.loadDownloads(),
            repeatMode = localStore.repeatMode(),
            shuffleEnabled = localStore.shuffleEnabled(),
            playbackSpeed = localStore.playbackSpeed(),
        )
    }

    private fun showError(message: String) {
        // Also clears loading, so a validation error raised while loading doesn't leave a spinner
        // running.
        _state.update { it.copy(loading = false, error = message) }
    }
}

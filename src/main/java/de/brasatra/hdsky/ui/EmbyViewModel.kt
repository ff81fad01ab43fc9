/*
 * Holds the screen's single EmbyUiState flow and the current Emby session, and turns UI calls into
 * work by the browsing, details, playback, route, cloud and resume collaborators it builds. Every
 * collaborator gets the session and state through lambdas such as { session } and { _state.value
 * }, so it always reads the latest value, including after login, logout or a route switch replaces
 * the session. Browsing calls generally launch a coroutine, run the work inside actionRunner.run,
 * and ask hybrid to load or browse first, falling back to libraryController only when hybrid
 * returns false. Many collaborators are lazy, and some bound references force others into
 * existence, so construction order follows use. The init block runs after every property above it
 * and marks a restored session as logged in.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyApiException
import de.brasatra.hdsky.data.EmbyContentPreferenceStore
import de.brasatra.hdsky.data.EmbyHistoryStore
import de.brasatra.hdsky.data.EmbyLibrarySettingsStore
import de.brasatra.hdsky.data.EmbyMediaLibraryCacheStore
import de.brasatra.hdsky.data.EmbyPlaybackApi
import de.brasatra.hdsky.data.EmbyPlayerPreferencesStore
import de.brasatra.hdsky.data.EmbyRouteStore
import de.brasatra.hdsky.data.EmbyRouteTester
import de.brasatra.hdsky.data.EmbySearchHistoryStore
import de.brasatra.hdsky.data.EmbySessionStore
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.isAllowedEmbyServerUrl
import de.brasatra.hdsky.data.playbackEpisode
import de.brasatra.hdsky.data.splitRouteInputs
import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyDiscPlaybackMode
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPerson
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.screens.detectDevicePlaybackCapabilities
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EmbyViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = EmbyApi()

    /**
     * One private preferences file backs every SharedPreferences-based store below, so they share
     * a single file.
     */
    internal val preferences = application.getSharedPreferences("emby_preferences", Context.MODE_PRIVATE)
    internal val sessionStore = EmbySessionStore(preferences)
    internal val historyStore = EmbyHistoryStore(preferences)
    internal val librarySettingsStore = EmbyLibrarySettingsStore(preferences)
    /**
     * The media cache store takes the application instead of the shared preferences.
     */
    internal val mediaCacheStore = EmbyMediaLibraryCacheStore(application)
    private val playerPreferencesStore = EmbyPlayerPreferencesStore(preferences)
    private val contentPreferenceStore = EmbyContentPreferenceStore(preferences)
    internal val routeStore = EmbyRouteStore(preferences)
    private val searchHistoryStore = EmbySearchHistoryStore(preferences)
    private val playbackApi = EmbyPlaybackApi()
    /**
     * Device playback capabilities are detected once, here, and reused through
     * capabilitiesProvider for every playback.
     */
    internal val playbackCapabilities = detectDevicePlaybackCapabilities(application)
    /**
     * This is the single mutable session. It is restored at construction, replaced by
     * cloudSupport.updateSession and routeActions.setSession, and set to null by logout, so
     * readers must go through it rather than cache a copy.
     */
    internal var session: EmbySession? = sessionStore.restoreSession()

    /**
     * initialState() reads session and four stores. Those properties must stay declared above this
     * line, or the initializer would read them before they are set.
     */
    internal val _state = MutableStateFlow(initialState())
    val state: StateFlow<EmbyUiState> = _state.asStateFlow()

    internal val resumeDates by lazy {
        TvResumeDates(viewModelScope, PortalApi(application), preferences, ResumeDatesLookup(this))
    }
    /**
     * The bound reference resumeDates::merge is evaluated when this controller is built, so
     * creating it also creates resumeDates.
     */
    internal val resumeSyncController by lazy {
        EmbyResumeSyncController(
            api,
            viewModelScope,
            _state,
            { activeSession, entries -> bindResumeEntries(activeSession, entries) },
            resumeDates::merge,
            { librarySettingsStore.ownerUid },
            { session },
        )
    }
    /**
     * This is built eagerly and declared before detailsController, which receives it at
     * construction. Moving it below would hand that controller an unset value.
     */
    internal val actionRunner = EmbyActionRunner(
        scope = viewModelScope,
        update = { transform -> _state.update(transform) },
        onError = ActionFailureHandler(this),
    )

    internal val hybrid by lazy {
        TvHybridFactory(getApplication(), this)()
    }

    /**
     * This is eager, but hybrid is passed as the lambda { hybrid.repository }, so building the
     * details controller does not force hybrid into existence.
     */
    internal val detailsController = EmbyDetailsController(
        api = api,
        scope = viewModelScope,
        actionRunner = actionRunner,
        state = _state,
        sessionProvider = { session },
        hybrid = { hybrid.repository },
    )
    /**
     * Route tests only ever write routeHealth into the state.
     */
    private val routeTestCoordinator = EmbyRouteTestCoordinator(
        scope = viewModelScope,
        tester = EmbyRouteTester(),
        onUpdate = { health -> _state.update { it.copy(routeHealth = health) } },
    )
    internal val mediaActions by lazy { MediaActionsFactory(getApplication(), this)() }
    /**
     * The session is supplied as a trailing lambda, so order sync sees the session current at each
     * call.
     */
    internal val libraryOrderSync by lazy {
        TvLibraryOrderBinding(getApplication(), viewModelScope, preferences, librarySettingsStore, _state) { session }
    }
    /**
     * When library settings change, the order sync is told and a cloud backup is started. If the
     * selected library becomes hidden, control goes to selectLibrary.
     */
    internal val libraryController by lazy {
        EmbyLibraryController(
            api = api,
            librarySettingsStore = librarySettingsStore,
            mediaCacheStore = mediaCacheStore,
            imageContext = getApplication(),
            state = _state,
            sessionProvider = { session },
            showError = ::showError,
            onHiddenSelectedLibrary = ::selectLibrary,
            onSettingsChanged = { settings -> libraryOrderSync.changed(settings); cloudSupport.backup() },
            onLoaded = { libraryOrderSync.loaded() },
        )
    }

    /**
     * This is eager. Its showMessage is showError, so cloud messages reach the UI through the
     * error field, which also ends loading and refreshing.
     */
    internal val cloudSupport = EmbyCloudViewModelSupport(
        scope = viewModelScope,
        portalApi = PortalApi(application),
        embyApi = api,
        sessionStore = sessionStore,
        routeStore = routeStore,
        historyStore = historyStore,
        session = { session },
        updateSession = { session = it },
        state = { _state.value },
        update = { transform -> _state.update(transform) },
        initialState = ::initialState,
        persistSession = ::persistSession,
        loadLibraries = ::loadLibraries,
        showMessage = ::showError,
    )

    /**
     * The bound reference resumeDates::record is evaluated when the manager is built, so
     * creating the manager also creates resumeDates.
     */
    internal val playbackManager by lazy {
        EmbyPlaybackManager(
            appContext = application,
            api = api,
            playbackApi = playbackApi,
            historyStore = historyStore,
            preferencesStore = playerPreferencesStore,
            contentPreferenceStore = contentPreferenceStore,
            scope = viewModelScope,
            sessionProvider = { session },
            stateProvider = { _state.value },
            capabilitiesProvider = { playbackCapabilities },
            updateState = { transform -> _state.update(transform) },
            showError = ::showError,
            onPlaybackStopped = PlaybackSyncStart(this),
            onResumeCheckpoint = resumeDates::record,
            onPlaybackStarting = PlaybackBackgroundStop(this),
            catalogDetails = { activeSession, item -> loadPlaybackDetails(activeSession, item) },
        )
    }
    /**
     * playbackManager is passed by value, so the first use of routeActions also builds the
     * playback manager and, through it, resumeDates.
     */
    internal val routeActions by lazy {
        EmbyRouteActions(
            scope = viewModelScope,
            state = _state,
            playbackManager = playbackManager,
            sessionProvider = { session },
            setSession = { switched -> session = switched },
            persistSession = { it?.let(::persistSession) },
            showError = { showError(it.orEmpty()) },
        )
    }
    /**
     * The repository and owner are lambdas, so prefetching reads the current hybrid repository and
     * session at each use.
     */
    internal val pagePrefetch by lazy {
        TvEpisodePagePrefetch(
            scope = viewModelScope,
            repository = { hybrid.repository },
            owner = { session },
            state = { _state.value },
            update = PagePrefetchStateUpdater(this),
        )
    }
    internal val resumePlayback by lazy {
        // The bound reference playbackManager::resume is evaluated here, so building
        // resumePlayback builds the playback manager too.
        EmbyResumePlaybackController(api, viewModelScope, _state, { session }, playbackManager::resume)
    }

    /**
     * This runs only when a session was restored. It sets loading to true, but this block itself
     * launches no load.
     */
    init {
        session?.let { saved ->
            val routes = ensureCurrentRoute(saved)
            _state.update {
                it.copy(
                    loggedIn = true,
                    routes = routes,
                    activeRouteId = routes.firstOrNull { route -> route.url == saved.serverUrl }?.id.orEmpty(),
                    userName = saved.userName,
                    loading = true,
                )
            }
        }
    }

    fun selectPlaybackVariant(
        variant: EmbyPlaybackVariant,
        positionMs: Long,
        wasPlaying: Boolean,
        complete: (Boolean) -> Unit,
    ) {
        playbackManager.selectPlaybackVariant(variant, positionMs, wasPlaying, complete)
    }

    fun setServerUrl(value: String) {
        // Each input setter also clears error, so a validation message vanishes as soon as the
        // user edits any field.
        _state.update { it.copy(serverUrlInput = value, error = null) }
    }

    fun setUsername(value: String) {
        _state.update { it.copy(usernameInput = value, error = null) }
    }

    fun setPassword(value: String) {
        _state.update { it.copy(passwordInput = value, error = null) }
    }

    fun setSearchQuery(value: String) {
        _state.update { it.copy(searchQuery = value, error = null) }
    }

    fun bindMediaAccount(uid: Long) {
        // switching is computed before the uid is overwritten. For example, 5 to 5 gives false, so
        // nothing reloads; 5 to 7 gives true.
        val switching = librarySettingsStore.ownerUid != uid
        librarySettingsStore.ownerUid = uid
        libraryOrderSync.account(uid)
        // A change of account cancels any running resume sync so that sync cannot finish for the
        // old owner.
        if (switching) resumeSyncController.cancel()
        // Cached media is applied before the network load only when the account changed to a
        // positive uid and a session exists. A uid of 0 or less is stored without reloading.
        if (switching && uid > 0L) {
            session?.let { activeSession ->
                viewModelScope.launch {
                    actionRunner.run {
                        applyCachedMedia(activeSession)
                        loadLibraries(activeSession)
                    }
                }
            }
        }
    }

    fun syncCloud(uid: Long) {
        cloudSupport.sync(uid)
    }

    internal fun handleActionFailure(error: Throwable) {
        // Only EmbyApiException is handled here; any other throwable is ignored.
        val apiError = error as? EmbyApiException ?: return
        // Expired-session recovery starts on an HTTP 401 or when the message contains the server's
        // expired-login text.
        if (apiError.statusCode == 401 || apiError.message?.contains("登录已过期") == true) {
            cloudSupport.recoverExpiredSession()
        }
    }

    fun backupCloud(ownerUid: Long = 0L) {
        // return showError(...) returns Unit, so this reports the error and stops in one
        // expression.
        if (session == null) return showError("请先登录 Emby")
        cloudSupport.backup(ownerUid, manual = true)
    }

    fun downloadCloud(ownerUid: Long = 0L) {
        if (session == null) return showError("请先登录 Emby")
        cloudSupport.download(ownerUid)
    }

    fun addRoute(name: String, rawUrl: String) {
        // upsertMany may throw on a malformed URL. onFailure then shows the exception's message,
        // or a default format message when it has none.
        runCatching { routeStore.upsertMany(_state.value.routes, name, rawUrl) }
            .onSuccess { routeList ->
                val count = splitRouteInputs(rawUrl).size
                _state.update {
                    it.copy(
                        routes = routeList,
                        message = if (count > 1) "已添加 $count 条线路" else "线路已保存",
                    )
                }
                cloudSupport.backup()
            }
            .onFailure { showError(it.message ?: "线路地址格式不正确") }
    }

    fun editRoute(id: String, name: String, url: String) {
        editTvRoute(id, name, url, _state, routeStore, ::showError) { cloudSupport.backup() }
    }

    fun testRoutes() {
        // The session may be null here; it is passed on as it is with the current route list.
        routeTestCoordinator.test(session, _state.value.routes)
    }

    fun switchPlayingRoute(routeId: String, positionMs: Long, wasPlaying: Boolean, onComplete: (Boolean) -> Unit) {
        routeActions.switchPlayingRoute(routeId, positionMs, wasPlaying, onComplete)
    }

    fun selectRoute(routeId: String) {
        // The callback receives the switched session. It backs up to the cloud and then reloads
        // libraries for that session, not for the possibly older field value.
        routeActions.selectRoute(routeId) { switched ->
            cloudSupport.backup()
            viewModelScope.launch {
                actionRunner.run { loadLibraries(switched) }
            }
        }
    }

    fun removeRoute(routeId: String) {
        val currentRoutes = _state.value.routes
        // At least one route must remain. A one-route list is refused before anything is
        // persisted.
        if (currentRoutes.size <= 1) {
            showError("至少保留一条线路")
            return
        }
        // An unknown routeId leaves the list unchanged, but it is still persisted and backed up.
        val routeList = currentRoutes.filterNot { it.id == routeId }
        // The reduced list is persisted before the state is updated.
        routeStore.persist(routeList)
        _state.update { it.copy(routes = routeList) }
        if (_state.value.activeRouteId == routeId) {
            // If the active route was removed, the first remaining route is selected, and the
            // cloud backup is left to the selectRoute path instead of the else branch.
            routeList.firstOrNull()?.let { selectRoute(it.id) }
        } else {
            cloudSupport.backup()
        }
    }

    fun setSortMode(value: EmbySortMode) {
        // Sort and filter both go through prepareEmbyBrowse, each passing only the value that
        // changed.
        viewModelScope.prepareEmbyBrowse(_state, sort = value)
    }

    fun setLibraryFilter(value: EmbyLibraryFilter) {
        viewModelScope.prepareEmbyBrowse(_state, filter = value)
    }

    fun setLibraryVisibility(libraryId: String, visible: Boolean) {
        libraryController.setVisibility(libraryId, visible)
    }

    fun moveLibraryUp(libraryId: String) {
        // The second argument is a position delta: -1 moves a library up and 1 moves it down.
        libraryController.move(libraryId, -1)
    }

    fun moveLibraryDown(libraryId: String) {
        libraryController.move(libraryId, 1)
    }

    fun resetLibrarySettings() {
        libraryController.reset()
    }

    fun login() {
        val current = _state.value
        // Checks run in order and stop at the first blank field. For example, a URL of only spaces
        // shows just the server-address error.
        when {
            current.serverUrlInput.isBlank() -> showError("请输入 Emby 服务器地址")
            current.usernameInput.isBlank() -> showError("请输入 Emby 用户名")
            current.passwordInput.isBlank() -> showError("请输入 Emby 密码")
            else -> actionRunner.launch { loginWithState(current) }
        }
    }

    fun logout() {
        // hybrid, resume playback and cloud restore are stopped before the session is cleared.
        // Touching the lazy hybrid and resumePlayback here also builds them if they were never
        // used.
        hybrid.cancel()
        resumePlayback.cancel()
        cloudSupport.suppressRestore()
        session = null
        sessionStore.clearSession()
        // The state is rebuilt from a fresh EmbyUiState, so only the server URL and username
        // inputs carry over. Routes, search history and player preferences are reloaded from their
        // stores.
        _state.update { current ->
            EmbyUiState(
                serverUrlInput = current.serverUrlInput,
                usernameInput = current.usernameInput,
                routes = routeStore.load(),
                searchHistory = searchHistoryStore.load(),
                playerPreferences = playerPreferencesStore.load(),
            )
        }
    }

    fun selectLibrary(library: EmbyLibrary) {
        val activeSession = session ?: return showError("请先登录 Emby")
        val nextBreadcrumbs = listOf(EmbyBreadcrumb(library.id, library.name))
        // Items cached in librarySections are shown at once. If the library has no cached section,
        // items start empty until loadItemsNow fills them.
        val cachedSection = _state.value.librarySections.firstOrNull { it.library.id == library.id }
        _state.update {
            it.copy(
                selectedLibraryId = library.id,
                selectedLibraryName = library.name,
                items = cachedSection?.items ?: emptyList(),
                homeSections = emptyList(),
                searchQuery = "",
                searchMode = false,
                breadcrumbs = nextBreadcrumbs,
                detailItem = null,
                detailSeasons = emptyList(),
                selectedSeasonId = "",
                episodePage = null,
                playbackSeasons = emptyList(),
                nextUpEpisode = null,
                detailBackdrop = null,
                loading = true,
                error = null,
            )
        }
        // The captured activeSession is used even if the session field changes before the load
        // runs.
        viewModelScope.launch {
            actionRunner.run { loadItemsNow(activeSession, library.id, nextBreadcrumbs) }
        }
    }

    fun openItem(item: EmbyMediaItem) {
        val activeSession = session ?: return showError("请先登录 Emby")
        // If a detail view is open and the item is one of its versions, a non-container item plays
        // directly without reopening details.
        if (_state.value.detailItem != null && _state.value.detailVersions.any { it.id == item.id } && !item.isContainer) {
            return playItem(item)
        }
        when {
            // Type checks ignore case. An Episode never takes the series branch even when
            // directoryKind is "tv".
            !item.type.equals("Episode", true) && (item.type.equals("Series", true) || item.directoryKind == "tv") ->
                detailsController.openSeries(activeSession, item)
            // The container check comes before the Episode check, so a container typed Episode is
            // browsed into, not played.
            item.isContainer -> {
                // Browsing deeper appends one breadcrumb to the current trail.
                val nextBreadcrumbs = _state.value.breadcrumbs + EmbyBreadcrumb(item.id, item.name)
                viewModelScope.launch {
                    actionRunner.run { loadItemsNow(activeSession, item.id, nextBreadcrumbs) }
                }
            }
            item.type.equals("Episode", true) -> playEpisode(item)
            item.type.equals("Movie", true) || item.type.equals("Video", true) -> detailsController.openMovie(activeSession, item)
            else -> playItem(item)
        }
    }

    fun goBack() {
        // The order of checks is: close detail, then leave search, then step up one folder, then
        // return to the library list.
        val activeSession = session ?: return
        if (_state.value.detailItem != null) {
            closeDetail()
            return
        }
        if (_state.value.searchMode) {
            clearSearch()
            return
        }
        val breadcrumbs = _state.value.breadcrumbs
        if (breadcrumbs.size > 1) {
            // For example, breadcrumbs [Lib, Folder] give target [Lib], and Lib's id is loaded.
            val target = breadcrumbs.dropLast(1)
            viewModelScope.launch {
                actionRunner.run { loadItemsNow(activeSession, target.last().id, target) }
            }
        } else {
            // With one breadcrumb or none, the selection is cleared and the UI shows the library
            // list again.
            _state.update {
                it.copy(
                    selectedLibraryId = "",
                    selectedLibraryName = "",
                    items = emptyList(),
                    homeSections = emptyList(),
                    breadcrumbs = emptyList(),
                )
            }
        }
    }

    fun search(person: EmbyPerson? = null) {
        val activeSession = session ?: return showError("请先登录 Emby")
        // A person's name replaces the typed query and is used untrimmed. The typed query is
        // trimmed.
        val query = person?.name ?: _state.value.searchQuery.trim()
        // A blank query ends search mode instead of searching.
        if (query.isBlank()) return clearSearch()
        // The query is added to search history before the search runs, and the returned history is
        // passed to runSearch.
        val history = searchHistoryStore.add(query)
        viewModelScope.launch {
            _state.update { it.copy(searchQuery = query, searchMode = true, detailItem = null, loading = true, error = null) }
            actionRunner.run { runSearch(person, activeSession, query, history) }
        }
    }

    fun clearSearch() {
        val activeSession = session ?: return
        // After search fields are cleared, the folder under the last breadcrumb is reloaded. With
        // no breadcrumbs, nothing is reloaded.
        _state.update { it.withSearchCleared() }
        val breadcrumbs = _state.value.breadcrumbs
        if (breadcrumbs.isNotEmpty()) viewModelScope.launch { actionRunner.run { loadItemsNow(activeSession, breadcrumbs.last().id, breadcrumbs) } }
    }

    fun refresh() {
        val activeSession = session ?: return
        // Resume sync runs only when the user is off the library list, that is, in detail, search
        // or a folder.
        if (_state.value.detailItem != null || _state.value.searchMode || _state.value.breadcrumbs.isNotEmpty()) resumeSyncController.sync()
        _state.value.detailItem?.let { item ->
            viewModelScope.launch {
                // A catalogue title's personal flags come from the catalogue's summary, so 刷新 reads it again first.
                if (hybrid.repository.active(activeSession)) {
                    // A failure to refresh the repository is ignored so the detail still reopens.
                    // CancellationException is rethrown so cancelling the coroutine still stops
                    // it.
                    try {
                        hybrid.repository.refresh(activeSession)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                }
                // The series or movie choice repeats openItem's test, minus the Episode exclusion.
                // This path does not go through actionRunner.
                if (item.type.equals("Series", true) || item.directoryKind == "tv") detailsController.openSeries(activeSession, item) else detailsController.openMovie(activeSession, item)
            }
            return
        }
        // In search mode, refresh reruns search() with the stored query.
        if (_state.value.searchMode) return search()
        val breadcrumbs = _state.value.breadcrumbs
        if (breadcrumbs.isEmpty()) {
            viewModelScope.launch {
                actionRunner.run { loadLibraries(activeSession) }
            }
        } else {
            viewModelScope.launch {
                actionRunner.run { loadItemsNow(activeSession, breadcrumbs.last().id, breadcrumbs) }
            }
        }
    }

    /**
     * This always reloads the library list, whatever folder, search or detail is on screen.
     */
    fun refreshMediaRoom() {
        val activeSession = session ?: return
        viewModelScope.launch {
            actionRunner.run { loadLibraries(activeSession) }
        }
    }

    fun onAppForegrounded() {
        // Foreground resumes hybrid and prefetch, then forces a resume sync after any sync already
        // running.
        hybrid.foreground(true)
        pagePrefetch.foreground(true)
        resumeSyncController.sync(forceAfterCurrent = true)
    }

    /**
     * Background pauses hybrid and prefetch, notifies details, and cancels resume sync.
     */
    fun onAppBackgrounded() {
        hybrid.foreground(false)
        pagePrefetch.foreground(false)
        detailsController.onBackgrounded()
        resumeSyncController.cancel()
    }

    fun resetVideoNavigation() {
        // This clears navigation but leaves selectedLibraryId and selectedLibraryName as they are,
        // unlike goBack at the root.
        _state.update {
            it.copy(
                items = emptyList(),
                homeSections = emptyList(),
                searchQuery = "",
                searchMode = false,
                breadcrumbs = emptyList(),
                detailItem = null,
                detailVersions = emptyList(),
                detailSeasons = emptyList(),
                selectedSeasonId = "",
                episodePage = null,
                playbackSeasons = emptyList(),
                nextUpEpisode = null,
                detailBackdrop = null,
            )
        }
    }

    fun closePlayer() {
        // A pending resume is cancelled first so it cannot start playback after the player closes.
        resumePlayback.cancel()
        playbackManager.close()
    }

    fun playVersion(item: EmbyMediaItem) {
        playbackManager.playExplicitVersion(item)
    }

    fun playEpisode(item: EmbyMediaItem) {
        playbackManager.playEpisode(item)
    }

    fun playOriginalMenu(item: EmbyMediaItem) {
        // The item passes through preferredPureMediaItem with the current favoriteItems before it
        // plays in ORIGINAL_MENU mode.
        val preferred = preferredPureMediaItem(item, _state.value.favoriteItems)
        playbackManager.play(preferred, EmbyDiscPlaybackMode.ORIGINAL_MENU)
    }

    fun updatePlayerPreferences(value: EmbyPlayerPreferences) {
        playbackManager.updatePreferences(value)
    }

    fun updateContentPlaybackPreference(itemId: String, value: EmbyContentPlaybackPreference) {
        playbackManager.updateContentPreference(itemId, value)
    }

    fun toggleFavorite(item: EmbyMediaItem) {
        mediaActions.toggleFavorite(item)
    }

    fun togglePlayed(item: EmbyMediaItem) {
        mediaActions.togglePlayed(item)
    }

    fun handlePlaybackEvent(event: EmbyPlaybackEvent) {
        // resumeDates records only events whose playSessionId matches the current playbackSource.
        // The manager and prefetch see every event.
        if (_state.value.playbackSource?.playSessionId == event.source.playSessionId) {
            resumeDates.started(event)
        }
        playbackManager.handleEvent(event)
        pagePrefetch.event(event)
    }

    fun handlePlaybackFailure(failure: EmbyPlaybackFailure) {
        playbackManager.recover(failure)
    }

    fun selectSeason(seasonId: String) {
        session?.let { activeSession -> detailsController.selectSeason(activeSession, seasonId) }
    }

    fun selectEpisodePage(page: Int) {
        // Paging and loading more reuse the currently selected season id. They differ only in the
        // page or more argument.
        session?.let { activeSession -> detailsController.selectSeason(activeSession, _state.value.selectedSeasonId, page = page) }
    }

    fun loadMoreEpisodes() {
        session?.let { activeSession -> detailsController.selectSeason(activeSession, _state.value.selectedSeasonId, more = true) }
    }

    internal fun multiEmbyBuiltInSession(): EmbySession? = session

    fun watchVisible(value: Boolean) {
        hybrid.watchVisible(value)
        // Becoming visible restores pending media actions and forces a resume sync. Hiding only
        // informs hybrid.
        if (value) {
            mediaActions.restorePending()
            resumeSyncController.sync(forceAfterCurrent = true)
        }
    }

    fun selectDetailVersion(seriesId: String) {
        _state.update { it.copy(detailVersionId = seriesId) }
    }

    fun consumeMessage() {
        // message is one-shot: the UI consumes it and it becomes null.
        _state.update { it.copy(message = null) }
    }

    private fun playItem(item: EmbyMediaItem) {
        playbackManager.play(item)
    }

    fun resumeItem(item: EmbyMediaItem) {
        resumePlayback.resume(item)
    }

    fun playFromStart(item: EmbyMediaItem) {
        // Playback starts at position 0 for the item returned by playbackEpisode(item), instead of
        // at a saved position.
        playbackManager.resume(playbackEpisode(item), 0L)
    }

    fun removeResume(item: EmbyMediaItem) {
        mediaActions.removeResume(item)
    }

    internal suspend fun loadLibraries(activeSession: EmbySession) {
        // Each library load first forces a resume sync. hybrid then gets the first chance, and
        // libraryController runs only when hybrid.load returns false.
        resumeSyncController.sync(forceAfterCurrent = true)
        if (hybrid.load(activeSession)) return
        libraryController.loadLibraries(activeSession)
    }

    internal suspend fun loadItemsNow(activeSession: EmbySession, parentId: String, breadcrumbs: List<EmbyBreadcrumb>) {
        // This uses the same fallback as loadLibraries: hybrid.browse returning true means the
        // folder was handled there.
        if (hybrid.browse(activeSession, parentId, breadcrumbs)) return
        libraryController.loadItemsNow(activeSession, parentId, breadcrumbs)
    }

    private fun closeDetail() {
        // Breadcrumbs and items are kept, so closing a detail returns to the list it was opened
        // from. detailBackdrop, episodePage and nextUpEpisode are not reset here.
        _state.update {
            it.copy(
                detailItem = null,
                detailVersions = emptyList(),
                detailSeasons = emptyList(),
                selectedSeasonId = "",
                episodesLoading = false,
                playbackSeasons = emptyList(),
            )
        }
    }

    internal suspend fun applyCachedMedia(activeSession: EmbySession) {
        // The cache is read on the IO dispatcher. A null snapshot means nothing is cached, and the
        // method returns without changes.
        val snapshot = withContext(Dispatchers.IO) { mediaCacheStore.load(activeSession) } ?: return
        // The session is checked again after each suspension, so a logout or switch during loading
        // discards this snapshot.
        if (session != activeSession) return
        val current = _state.value
        // One breadcrumb means a library root, whose items come from that library's cached
        // section. Deeper trails look up the last breadcrumb's id in navigationItems. An empty
        // trail gives null.
        val cachedItems = if (current.breadcrumbs.size == 1)
            snapshot.librarySections.firstOrNull { it.library.id == current.selectedLibraryId }?.items
        else current.breadcrumbs.lastOrNull()?.id?.let { snapshot.navigationItems[it] }
        // Home sections are built off the main thread from the snapshot of sort, filter and
        // breadcrumbs taken before suspending.
        val cachedSections = withContext(Dispatchers.Default) {
            cachedItems?.let { buildEmbyHomeSections(it, current.sortMode, current.libraryFilter) }
        }
        if (session != activeSession) return
        // Inside update, items are chosen again from the latest state. If the cache has none for
        // that location, the items already shown are kept.
        _state.update { state ->
            val items = if (state.breadcrumbs.size == 1)
                snapshot.librarySections.firstOrNull { it.library.id == state.selectedLibraryId }?.items
            else if (state.breadcrumbs.isNotEmpty()) snapshot.navigationItems[state.breadcrumbs.last().id] else null
            state.copy(
                libraries = snapshot.libraries,
                librarySettings = snapshot.librarySettings,
                librarySections = snapshot.librarySections,
                defaultLibraryOrder = snapshot.libraries.map { it.id },
                items = items ?: state.items,
                homeSections = if (state.breadcrumbs == current.breadcrumbs && state.sortMode == current.sortMode && state.libraryFilter == current.libraryFilter && cachedSections != null) cachedSections else state.homeSections,
                favoriteItems = snapshot.favoriteItems,
            )
        }
    }

    internal fun initialState(): EmbyUiState = EmbyUiState(
        serverUrlInput = sessionStore.serverUrl(),
        usernameInput = sessionStore.username(),
        loggedIn = session != null,
        userName = session?.userName.orEmpty(),
        routes = routeStore.load().filter { isAllowedEmbyServerUrl(it.url) },
        searchHistory = searchHistoryStore.load(),
        playerPreferences = playerPreferencesStore.load(),
    )

    internal fun ensureCurrentRoute(saved: EmbySession): List<EmbyRoute> {
        val routes = routeStore.load().filter { isAllowedEmbyServerUrl(it.url) }
        // The URL match is exact string equality. For example, a saved URL not among the stored
        // routes is added under the default route name and the updated list is returned.
        return if (routes.any { route -> route.url == saved.serverUrl }) routes
        else routeStore.upsert(routes, "主线路", saved.serverUrl)
    }

    internal fun persistSession(session: EmbySession) {
        // The stored username comes from the current username input, not from session.userName.
        sessionStore.persistSession(session, _state.value.usernameInput)
    }

    internal fun showError(message: String) {
        // Every error also ends loading and refreshing, so no spinner stays on after a failure.
        _state.update { it.copy(loading = false, refreshing = false, error = message) }
    }
}

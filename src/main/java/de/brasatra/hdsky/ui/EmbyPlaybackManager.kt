/*
 * Prepares and reports playback of Emby media items, holding none of the UI state itself: it reads
 * state through stateProvider and changes it only by passing transforms to updateState. Every play
 * entry point goes through prepare, which cancels earlier work, resets the playback fields, then
 * in a coroutine builds a source (a preloaded one if present, then the remembered version, then
 * the disc index) and publishes it. The player reports back through handleEvent, which throttles
 * local history writes and server reports, and through recover, which retries with the next
 * recovery step. preparationGeneration is shared by prepare, commitRouteSource and close, so a
 * coroutine that was superseded drops its result. After a successful prepare, the next episode's
 * source can be preloaded into preloadedSources, and a later prepare of that episode takes it from
 * there.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.os.SystemClock
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyContentPreferenceStore
import de.brasatra.hdsky.data.EmbyDiscIndexClient
import de.brasatra.hdsky.data.EmbyHistoryStore
import de.brasatra.hdsky.data.EmbyPlaybackApi
import de.brasatra.hdsky.data.EmbyPlayerPreferencesStore
import de.brasatra.hdsky.data.HDSkyImageCache
import de.brasatra.hdsky.data.TvHybridDetails
import de.brasatra.hdsky.data.aggregateResumeEntries
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.media.iso.isRawIso
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyDiscPlaybackMode
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.requiresDiscIndex
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

/**
 * The default catalogDetails looks up details by the item's seriesId, falling back to the item's
 * own id when seriesId is blank; prepare tolerates its failure.
 */
internal class EmbyPlaybackManager(
    private val appContext: Context,
    private val api: EmbyApi,
    private val playbackApi: EmbyPlaybackApi,
    private val historyStore: EmbyHistoryStore,
    private val preferencesStore: EmbyPlayerPreferencesStore,
    private val contentPreferenceStore: EmbyContentPreferenceStore,
    private val scope: CoroutineScope,
    private val sessionProvider: () -> EmbySession?,
    private val stateProvider: () -> EmbyUiState,
    private val capabilitiesProvider: () -> EmbyDevicePlaybackCapabilities,
    private val updateState: ((EmbyUiState) -> EmbyUiState) -> Unit,
    private val showError: (String) -> Unit,
    private val onPlaybackStopped: () -> Unit,
    private val onResumeCheckpoint: (EmbyPlaybackEvent, EmbyHistoryEntry) -> Unit = { _, _ -> },
    private val onPlaybackStarting: () -> Unit = {},
    private val catalogDetails: suspend (EmbySession, EmbyMediaItem) -> TvHybridDetails = { activeSession, selected ->
        TvHybridCatalog.details(
            userId = activeSession.userId,
            seriesId = selected.seriesId.ifBlank { selected.id },
        )
    },
) {
    // Incremented by prepare, commitRouteSource and close. A prepare coroutine captures the value
    // it produced and publishes, or shows an error, only while the counter still equals it, so an
    // older preparation that finishes late is ignored.
    private var preparationGeneration = 0L
    // Cancelled by every new prepare, by commitRouteSource and by close, so at most one
    // preparation runs at a time.
    private var prepareJob: Job? = null
    // Only one recovery retry runs at a time: recover cancels the previous job before launching a
    // new one, and prepare, commitRouteSource and close cancel it too.
    private var recoveryJob: Job? = null
    // Replaced by each preloadNextEpisode call and cancelled by prepare and close.
    private var nextPreloadJob: Job? = null
    // Holds the job returned by versions.load; prepare cancels it before starting a new load for a
    // freshly published source.
    private var versionLoadJob: Job? = null
    // Serialises the historyStore.persist calls that recordLocalProgress launches on the IO
    // dispatcher, so two snapshot writes never overlap.
    private val historyWriteMutex = Mutex()

    // Keyed by item id. prepare removes its item's entry, so each preloaded source is used at most
    // once; commitRouteSource and close clear the whole map.
    private val preloadedSources = ConcurrentHashMap<String, EmbyPlaybackSource>()
    private val discIndexClient = EmbyDiscIndexClient()
    // Holds play session ids whose stop or natural end has already been handled. add returns false
    // for a repeat, so a STOP after an ended TIME_UPDATE, or several TIME_UPDATE events inside the
    // end tolerance, lead to a single report.
    private val stoppedPlaySessions = ConcurrentHashMap.newKeySet<String>()

    // Shared with versionSwitch; prepare also uses it for remembered versions and version lists,
    // and the FIRST_FRAME handler saves the started version through it.
    private val versions = EmbyVersionSupport(
        appContext,
        api,
    )
    // The prepare lambda reads capabilities and route latency when it is called, not when the
    // controller is built. prepareDirectSource is passed along so switched sources also lose their
    // local path pass-through.
    private val versionSwitch = EmbyVersionSwitchController(
        scope,
        versions,
        api,
        sessionProvider,
        stateProvider,
        updateState,
        { session, item ->
            playbackApi.prepare(
                session,
                item,
                capabilities = capabilitiesProvider(),
                routeLatencyMs = activeRouteLatency(),
            )
        },
        contentPreferenceStore::load,
        ::prepareDirectSource,
    )

    // Does not resolve an episode list, and uses remembered versions because useVersionMemory
    // keeps its default of true.
    fun play(
        item: EmbyMediaItem,
        discPlaybackMode: EmbyDiscPlaybackMode = EmbyDiscPlaybackMode.FAST_TITLE,
    ) {
        prepare(
            item = item,
            resolveEpisodeList = false,
            discPlaybackMode = discPlaybackMode,
        )
    }

    // Turns version memory off, so the source the server prepares for this exact item is used
    // instead of a remembered one.
    fun playExplicitVersion(item: EmbyMediaItem) {
        prepare(
            item = item,
            resolveEpisodeList = item.type.equals("Episode", ignoreCase = true),
            discPlaybackMode = EmbyDiscPlaybackMode.FAST_TITLE,
            useVersionMemory = false,
        )
    }

    fun playOriginalMenu(item: EmbyMediaItem) {
        play(item = item, discPlaybackMode = EmbyDiscPlaybackMode.ORIGINAL_MENU)
    }

    fun playEpisode(item: EmbyMediaItem) {
        prepare(item, resolveEpisodeList = true, discPlaybackMode = EmbyDiscPlaybackMode.FAST_TITLE)
    }

    // resumeOverrideMs replaces item.playbackPositionMs only when it is non-null. For example,
    // resume(item, 0) starts at 0 even if the item carries 120000.
    fun resume(item: EmbyMediaItem, positionMs: Long) {
        prepare(
            item = item,
            resolveEpisodeList = item.type.equals("Episode", ignoreCase = true),
            discPlaybackMode = EmbyDiscPlaybackMode.FAST_TITLE,
            resumeOverrideMs = positionMs,
        )
    }

    // Persists the preferences before updating state, so the stored value and the UI change
    // together on each call.
    fun updatePreferences(preferences: EmbyPlayerPreferences) {
        preferencesStore.persist(preferences)
        updateState { current ->
            current.copy(
                playerPreferences = preferences,
                message = "基础播放设置已更新",
            )
        }
    }

    // Always stores the per-item preference. Only when itemId matches the selected item is the
    // playback rate also stored under that item's seriesId; any other id writes nothing
    // series-wide.
    fun updateContentPreference(itemId: String, preference: EmbyContentPlaybackPreference) {
        contentPreferenceStore.persist(itemId, preference)
        updateState { current ->
            current.copy(
                contentPlaybackPreference = preference,
                message = "仅本剧集当次设置已变更",
            )
        }
        stateProvider().selectedItem
            ?.takeIf { it.id == itemId }
            ?.let { selected ->
                contentPreferenceStore.persistSeriesRate(
                    selected.seriesId,
                    preference.playbackRate,
                )
            }
    }

    // Changes no state and cancels no job. Passing the result to commitRouteSource is what
    // publishes it.
    suspend fun prepareRouteSource(
        routeSession: EmbySession,
        item: EmbyMediaItem,
        latencyMs: Long,
    ): EmbyPlaybackSource = prepareSource(
        session = routeSession,
        item = item,
        capabilities = capabilitiesProvider(),
        routeLatencyMs = latencyMs,
    )

    // The version switch is cancelled, every pending job is cancelled and the generation is bumped
    // before publishing. Otherwise an in-flight prepare or recovery could overwrite the route
    // source afterwards. Preloaded sources are dropped because they were built with the earlier
    // session.
    fun commitRouteSource(
        source: EmbyPlaybackSource,
        positionMs: Long,
        paused: Boolean,
    ) {
        versionSwitch.cancel()
        preparationGeneration += 1
        versionLoadJob?.cancel()
        prepareJob?.cancel()
        recoveryJob?.cancel()
        preloadedSources.clear()
        updateState { current ->
            current.copy(
                status = EmbyPlaybackStatus.READY,
                playbackSource = source,
                resumePositionMs = positionMs,
                resumePaused = paused,
            )
        }
    }

    // Left entirely to versionSwitch, which reports success or failure through complete.
    fun selectPlaybackVariant(
        variant: EmbyPlaybackVariant,
        positionMs: Long,
        wasPlaying: Boolean,
        complete: (Boolean) -> Unit,
    ) {
        versionSwitch.select(
            variant,
            positionMs,
            wasPlaying,
            complete,
        )
    }

    fun handleEvent(event: EmbyPlaybackEvent) {
        when (event.name) {
            // FIRST_FRAME is handled alone and returns early, so it never records history or
            // reaches the server report.
            EmbyPlaybackEventName.FIRST_FRAME -> {
                // First frames from a play session that is no longer the published source, for
                // example one replaced by recovery, are ignored.
                if (stateProvider().playbackSource?.playSessionId != event.source.playSessionId) return
                versionSwitch.started(event)
                // The version and preferences that actually started playing are stored now, not at
                // selection time. The item preference and series rate come from the current state.
                sessionProvider()?.let { activeSession ->
                    versions.save(activeSession, event.item, event.source)
                }
                contentPreferenceStore.persist(
                    event.item.id,
                    stateProvider().contentPlaybackPreference,
                )
                contentPreferenceStore.persistSeriesRate(
                    event.item.seriesId,
                    stateProvider().contentPlaybackPreference.playbackRate,
                )
                return
            }

            else -> Unit
        }
        val now = System.currentTimeMillis()
        // An update counts as a natural end within one second of the duration. With durationMs
        // 3,600,000, a position of 3,599,000 or more is ended; a zero duration never ends.
        val ended =
            event.name == EmbyPlaybackEventName.TIME_UPDATE &&
                event.durationMs > 0 &&
                event.positionMs >= event.durationMs - NATURAL_END_TOLERANCE_MS
        // A play session is only reported as stopped or finished once
        if ((event.name == EmbyPlaybackEventName.STOP || ended) &&
            !stoppedPlaySessions.add(event.source.playSessionId)
        ) return
        // START never writes local progress. STOP and the other non-update events always do, and
        // TIME_UPDATE does at most once per 5 s. Only TIME_UPDATE moves lastLocalProgressAt, so a
        // STOP does not delay the next update.
        if (event.name != EmbyPlaybackEventName.START) {
            val intervalElapsed = now - lastLocalProgressAt >= LOCAL_PROGRESS_INTERVAL_MS
            if (event.name != EmbyPlaybackEventName.TIME_UPDATE || intervalElapsed) {
                recordLocalProgress(event)
                if (event.name == EmbyPlaybackEventName.TIME_UPDATE) lastLocalProgressAt = now
            }
        }
        // START changes the status to PLAYING only when it belongs to the published source's play
        // session.
        if (event.name == EmbyPlaybackEventName.START &&
            stateProvider().playbackSource?.playSessionId == event.source.playSessionId
        ) {
            updateState { current ->
                current.copy(
                    status = EmbyPlaybackStatus.PLAYING,
                    resumePaused = false,
                    message = null,
                )
            }
        }
        // TIME_UPDATE reaches the server at most every 10 s, but an ended update always passes.
        // With the last report at 100,000 and now 105,000, a normal update stops here.
        if (event.name == EmbyPlaybackEventName.TIME_UPDATE &&
            now - lastServerReportAt < SERVER_REPORT_INTERVAL_MS &&
            !ended
        ) return
        if (event.name == EmbyPlaybackEventName.TIME_UPDATE) lastServerReportAt = now
        // Without a session nothing is reported to the server, though local progress was already
        // recorded above.
        val activeSession = sessionProvider() ?: return
        // The report runs in the background and runCatching absorbs its failure, so a failed
        // report never reaches the player.
        scope.launch {
            runCatching {
                when (event.name) {
                    EmbyPlaybackEventName.START -> playbackApi.report(activeSession, event)
                    EmbyPlaybackEventName.STOP -> playbackApi.report(activeSession, event)
                    else -> playbackApi.report(activeSession, if (ended) event.copy(name = EmbyPlaybackEventName.STOP) else event)
                }
                // Only a real STOP event triggers onPlaybackStopped, and only if its report
                // succeeded. An ended TIME_UPDATE is sent as STOP but keeps its original name
                // here.
                if (event.name == EmbyPlaybackEventName.STOP) onPlaybackStopped()
            }
        }
    }

    // A failure that belongs to a version switch is settled by versionSwitch.rollback first; only
    // otherwise does the stepwise retry run.
    fun recover(failure: EmbyPlaybackFailure) {
        if (versionSwitch.rollback(failure)) return
        // Failures from a source that is no longer published are ignored, as is any failure when
        // no source is published.
        val current = stateProvider().playbackSource ?: return
        if (current.playSessionId != failure.source.playSessionId) return
        // When nextPlaybackRecovery gives null for the failed source's recoveryStep, recovery ends
        // with the exhausted message and no retry.
        val recovery = nextPlaybackRecovery(failure.source.recoveryStep) ?: run {
            showRecoveryExhausted(failure.reason); return
        }
        val activeSession = sessionProvider() ?: run { showError("请先登录 Emby"); return }
        recoveryJob?.cancel()
        recoveryJob = scope.launch {
            delay(RECOVERY_RETRY_DELAY_MS)
            // The retry waits 500 ms. The result is applied only if the failed play session is
            // still published when updateState runs, so a source replaced during the wait or
            // preparation is kept.
            runCatching {
                prepareSource(
                    session = activeSession,
                    item = failure.item,
                    recoveryStep = recovery.step,
                    capabilities = capabilitiesProvider(),
                    routeLatencyMs = activeRouteLatency(),
                )
            }.onSuccess { source ->
                updateState { latest ->
                    if (latest.playbackSource?.playSessionId != failure.source.playSessionId) return@updateState latest
                    // The retry resumes from the later of the failure position and the last
                    // recorded one. Failing at 61,000 after progress at 65,000 resumes at 65,000.
                    latest.copy(
                        status = EmbyPlaybackStatus.READY,
                        playbackSource = source,
                        resumePositionMs = maxOf(failure.positionMs, latest.lastPositionMs),
                        resumePaused = false,
                    )
                }
            }.onFailure { exception ->
                if (exception is CancellationException) throw exception
                // Cancellation is rethrown just above, so only real preparation failures reach
                // here, and they end recovery with the exhausted message.
                showRecoveryExhausted(exception.message.orEmpty())
            }
        }
    }

    // Cancels the same work as prepare and bumps the generation, so no late coroutine republishes
    // a source. Unlike prepare it leaves appScreen, message and recommendations untouched.
    fun close() {
        versionSwitch.cancel()
        preparationGeneration += 1
        versionLoadJob?.cancel()
        prepareJob?.cancel(); prepareJob = null
        recoveryJob?.cancel(); recoveryJob = null
        nextPreloadJob?.cancel(); nextPreloadJob = null
        EmbyPlaybackCache.cancelPreloads()
        preloadedSources.clear()
        updateState { it.copy(
            selectedItem = null,
            playbackSource = null,
            status = EmbyPlaybackStatus.IDLE,
            episodePlayback = null,
            resumePositionMs = 0L,
            lastPositionMs = 0L,
            lastDurationMs = 0L,
            versionPlaybackActive = false,
            suppressPlaybackHistory = false,
            playbackAudioPassthrough = false,
            playbackAudioPassthroughCodecs = emptySet(),
            playbackAudioCompatibilityFallback = false,
            pendingMediaRouteId = "",
            pendingMediaRouteLatencyMs = 0L,
            dvConversionFallback = false,
            playbackVariants = emptyList(),
            selectedPlaybackVariant = null,
            playbackVariantSwitching = false,
            directPassThroughPlayback = false,
            discIndex = null,
            discIndexLoading = false,
        ) }
    }

    // The session check comes before the generation bump and the job cancellation, so with no
    // session an earlier preparation keeps running. The version switch, however, is already
    // cancelled by then.
    private fun prepare(
        item: EmbyMediaItem,
        resolveEpisodeList: Boolean,
        discPlaybackMode: EmbyDiscPlaybackMode,
        resumeOverrideMs: Long? = null,
        useVersionMemory: Boolean = true,
    ) {
        onPlaybackStarting()
        HDSkyImageCache.loader(appContext).memoryCache?.clear()
        versionSwitch.cancel()
        val activeSession = sessionProvider() ?: run { showError("请先登录 Emby"); return }
        // Taken with elapsedRealtime and later stored as lastProgressReportedAtMs when the source
        // is published.
        val startedAt = SystemClock.elapsedRealtime()
        // The captured generation is compared after every suspending step below; anything newer
        // makes this coroutine drop its result.
        val generation = ++preparationGeneration
        versionLoadJob?.cancel()
        prepareJob?.cancel()
        recoveryJob?.cancel()
        recoveryJob = null
        nextPreloadJob?.cancel()
        EmbyPlaybackCache.cancelPreloads()
        // playbackSource is cleared, so the shouldLoad check of any earlier version load fails
        // until the new source is published.
        updateState {
            it.copy(
                appScreen = HDSkyScreen.PRE_PLAYBACK_SELECTION,
                status = EmbyPlaybackStatus.LOADING,
                selectedItem = item,
                playbackSource = null,
                playbackSelectionItem = item,
                episodePlayback = null,
                resumePositionMs = 0L,
                lastPositionMs = 0L,
                lastDurationMs = 0L,
                suppressPlaybackHistory = false,
                versionPlaybackActive = false,
                playbackAudioPassthrough = false,
                playbackAudioPassthroughCodecs = emptySet(),
                playbackAudioCompatibilityFallback = false,
                pendingMediaRouteId = "",
                pendingMediaRouteLatencyMs = 0L,
                dvConversionFallback = false,
                playbackVariants = emptyList(),
                selectedPlaybackVariant = null,
                playbackVariantSwitching = false,
                directPassThroughPlayback = false,
                discIndex = null,
                discIndexLoading = false,
                resumeIntroPrefetching = false,
                message = null,
            )
        }
        prepareJob = scope.launch {
            runCatching {
                // Seasons are fetched only for episodes with a seriesId. They are used only to
                // find the next episode to preload, so movies get an empty list and no preload.
                val seasons = if (
                    item.type.equals("Episode", ignoreCase = true) &&
                    item.seriesId.isNotBlank()
                ) {
                    api.seriesDetails(activeSession, item.seriesId)
                } else {
                    emptyList()
                }
                // A recommendation lookup failure is ignored and yields an empty list instead of
                // failing the whole preparation.
                val selectedRecommendations = runCatching {
                    catalogDetails(activeSession, item).recommendations
                }.getOrDefault(emptyList())
                val resumeOverride = resumeOverrideMs ?: item.playbackPositionMs
                // A preloaded source still passes through version memory and prepareDirectSource
                // inside prepareSource, so it is handled like a fresh one.
                val prepared = prepareSource(
                    session = activeSession,
                    item = item,
                    capabilities = capabilitiesProvider(),
                    routeLatencyMs = activeRouteLatency(),
                    preloadedSource = preloadedSources.remove(item.id),
                    applyVersionMemory = useVersionMemory,
                )
                // The fast title of a disc image plays the main title that the disc-index server finds.
                val source = if (discPlaybackMode == EmbyDiscPlaybackMode.FAST_TITLE && requiresDiscIndex(item, prepared)) {
                    // If the disc-index lookup throws, the whole preparation fails and onFailure
                    // sets ERROR and clears this flag.
                    updateState { it.copy(discIndexLoading = true) }
                    prepared.copy(discIndex = discIndexClient.lookup(activeSession, item, prepared), discPlaybackMode = discPlaybackMode)
                } else {
                    prepared
                }
                // A result is dropped when a newer preparation started or another item became
                // selected while this one was suspended.
                if (
                    generation != preparationGeneration ||
                    stateProvider().selectedItem?.id != item.id
                ) {
                    return@launch
                }
                versionLoadJob?.cancel()
                // The version list loads only while the pre-playback screen still shows this exact
                // play session and the same item stays selected.
                versionLoadJob = versions.load(
                    session = activeSession,
                    item = item,
                    playbackItem = item,
                    itemGeneration = generation,
                    shouldLoad = {
                        it.appScreen == HDSkyScreen.PRE_PLAYBACK_SELECTION &&
                            it.playbackSource?.playSessionId == source.playSessionId
                    },
                    isCurrentItem = { current ->
                        current.selectedItem?.id == item.id
                    },
                    preserveCurrentVersion = false,
                    update = updateState,
                )
                // Publishes the source but keeps status LOADING. Episodes get no variant list, and
                // selectedPlaybackVariant stays null when no variant matches the source's
                // mediaSourceId.
                updateState { current ->
                    current.copy(
                        appScreen = HDSkyScreen.PRE_PLAYBACK_SELECTION,
                        status = EmbyPlaybackStatus.LOADING,
                        selectedItem = item,
                        playbackSelectionItem = item,
                        playbackSource = source,
                        discIndex = source.discIndex,
                        discIndexLoading = false,
                        discPlaybackMode = discPlaybackMode,
                        resumePositionMs = resumeOverride,
                        recommendations = selectedRecommendations,
                        playbackVariants = if (
                            item.type.equals("Episode", ignoreCase = true)
                        ) {
                            emptyList()
                        } else {
                            source.variants
                        },
                        selectedPlaybackVariant = source.variants.firstOrNull { variant ->
                            variant.mediaSourceId == source.mediaSourceId
                        },
                        resumePaused = false,
                        lastProgressReportedAtMs = startedAt,
                        recoveryAnnouncementShown = false,
                    )
                }
                // Runs only after the source is published, so the preload never competes with a
                // source that was dropped as stale.
                preloadNextEpisode(activeSession, seasons, item.id)
            }.onFailure { exception ->
                if (generation == preparationGeneration) {
                    // The error is shown only for the current generation and only while the same
                    // item is still selected; otherwise the state stays as it is.
                    updateState { current ->
                        current.takeIf { state -> state.selectedItem?.id == item.id }?.copy(
                            status = EmbyPlaybackStatus.ERROR,
                            discIndexLoading = false,
                            playbackSelectionItem = null,
                            suppressPlaybackHistory = false,
                            message = exception.message ?: "播放准备失败",
                        ) ?: current
                    }
                }
            }
        }
    }

    // Strips local path pass-through from the source and its variants so it plays through the server URL.
    private suspend fun prepareDirectSource(
        session: EmbySession,
        item: EmbyMediaItem,
        source: EmbyPlaybackSource,
    ): EmbyPlaybackSource = source.copy(
        variants = source.variants.map { variant -> variant.copy(sourcePath = "") },
        sourcePath = "",
        directPassThrough = false,
    )

    // Steps run in a fixed order: a preloaded source or a server prepare, then the remembered
    // version when applyVersionMemory is true, then local-path stripping. Route and recovery
    // preparations keep the default false, so they skip version memory.
    private suspend fun prepareSource(
        session: EmbySession,
        item: EmbyMediaItem,
        recoveryStep: Int = 0,
        capabilities: EmbyDevicePlaybackCapabilities,
        routeLatencyMs: Long,
        preloadedSource: EmbyPlaybackSource? = null,
        applyVersionMemory: Boolean = false,
    ): EmbyPlaybackSource = coroutineScope {
        val source = preloadedSource ?: playbackApi.prepare(
            session,
            item,
            recoveryStep,
            capabilities,
            routeLatencyMs,
        )
        prepareDirectSource(session, item, if (applyVersionMemory) versions.rememberedSource(session, item, source) else source)
    }

    // Each call replaces any pending preload, so only the episode after the most recently prepared
    // item is fetched.
    private fun preloadNextEpisode(
        session: EmbySession,
        seasons: List<EmbySeason>,
        itemId: String,
    ) {
        // With the playback cache turned off in the stored preferences, nothing is preloaded.
        val preferences = preferencesStore.load()
        if (!preferences.playbackCacheEnabled) return
        // Seasons and episodes are sorted by indexNumber and flattened. So the last episode of
        // season 1 is followed by the first episode of season 2.
        val episodes = seasons
            .sortedBy { season -> season.indexNumber }
            .flatMap { season -> season.episodes.sortedBy { episode -> episode.indexNumber } }
        val currentIndex = episodes.indexOfFirst { episode -> episode.id == itemId }
        // Nothing happens when the current item is missing from the list, when it is the last
        // episode, or when its successor is already preloaded.
        if (currentIndex < 0) return
        val next = episodes.getOrNull(currentIndex + 1) ?: return
        if (preloadedSources.containsKey(next.id)) return
        nextPreloadJob?.cancel()
        // Runs on the IO dispatcher after a 1.5 s delay. A new prepare within that time cancels it
        // before any request.
        nextPreloadJob = scope.launch(Dispatchers.IO) {
            delay(NEXT_EPISODE_PRELOAD_DELAY_MS)
            runCatching {
                val source = playbackApi.prepare(
                    session,
                    next,
                    capabilities = capabilitiesProvider(),
                    routeLatencyMs = activeRouteLatency(),
                )
                prepareDirectSource(session, next, source)
            }.onSuccess { source ->
                if (!isRawIso(source)) {
                    preloadedSources[next.id] = source
                    // A non-blank disc-index stream URL is cached in place of the source URL.
                    val url = source.discIndex?.streamUrl?.takeIf(String::isNotBlank)
                        ?: source.url
                    // The source bitrate is used when positive, otherwise the video stream
                    // bitrate, otherwise 0. For example, source 0 and video 8,000,000 gives
                    // 8,000,000.
                    val sourceBitrate =
                        source.sourceBitrate.takeIf { it > 0 }
                            ?: source.videoStream?.bitrate?.takeIf { it > 0 }
                            ?: 0
                    EmbyPlaybackCache.preloadNextEpisodeIntro(
                        appContext,
                        url,
                        sourceBitrate,
                        preferences.playbackCacheSizeMb,
                        next.id,
                        scope,
                    )
                }
            }
        }
    }

    // Latency of the active route from routeHealth, or 0 when that route has no health entry.
    private fun activeRouteLatency(): Long {
        val state = stateProvider()
        return state.routeHealth[state.activeRouteId]?.latencyMs ?: 0L
    }

    // Set only by TIME_UPDATE events. It starts at 0, so the first update is always recorded.
    private var lastLocalProgressAt = 0L

    // Same throttle for server reports. It starts at 0, so the first TIME_UPDATE is always
    // reported.
    private var lastServerReportAt = 0L

    // Time of the last history persist. It starts at 0, so the first recorded progress is written
    // at once.
    private var lastHistoryWriteAt = 0L

    // Negative positions are ignored. A missing duration falls back to the duration of this item's
    // recent entry, or 0 if there is none.
    private fun recordLocalProgress(event: EmbyPlaybackEvent) {
        if (event.positionMs < 0L) return
        val current = stateProvider()
        val duration =
            event.durationMs.takeIf { it > 0L }
                ?: current.recentItems
                    .firstOrNull { it.item.id == event.item.id }
                    ?.durationMs
                ?: 0L
        // Near the end the entry is stored as finished so it no longer resumes
        val position = event.positionMs.takeIf { duration <= 0L || it < duration - END_THRESHOLD_MS } ?: 0L
        // With duration 2,700,000, any position from 2,655,000 up is stored as 0. With an unknown
        // duration of 0, the raw position is kept.
        val updatedEntry = EmbyHistoryEntry(
            item = event.item,
            positionMs = position,
            durationMs = duration,
            lastPlayedAt = System.currentTimeMillis(),
        )
        // The checkpoint callback receives the entry before state or storage change.
        onResumeCheckpoint(event, updatedEntry)
        // The new entry goes first, any older entry for the same item is removed, and the list is
        // capped at 30 before aggregateResumeEntries.
        val recent = aggregateResumeEntries(
            (listOf(updatedEntry) + current.recentItems.filterNot { it.item.id == event.item.id })
                .take(MAX_HISTORY_SIZE),
        )
        // The selected item and the matching episode in episodePlayback get the new position only
        // when the selected item is the one being played.
        updateState { latest ->
            val updated = latest.selectedItem?.takeIf { it.id == event.item.id }?.copy(
                playbackPositionMs = position,
            )
            latest.copy(
                selectedItem = updated ?: latest.selectedItem,
                episodePlayback = latest.episodePlayback?.let { playback ->
                    playback.copy(episodes = playback.episodes.map { episode ->
                        if (episode.id == event.item.id) updated ?: episode else episode
                    })
                },
                recentItems = recent,
                lastPositionMs = position,
            )
        }
        val now = System.currentTimeMillis()
        // A STOP always persists. Otherwise history is written at most every 5 s, from a copied
        // snapshot so later changes to recent are not written.
        if (event.name == EmbyPlaybackEventName.STOP || now - lastHistoryWriteAt >= HISTORY_WRITE_INTERVAL_MS) {
            val snapshot = recent.toList()
            scope.launch(Dispatchers.IO) {
                historyWriteMutex.withLock {
                    historyStore.persist(snapshot)
                }
            }
            lastHistoryWriteAt = now
        }
    }

    // A non-blank reason is appended after a full-width colon; a blank reason leaves only the base
    // message.
    private fun showRecoveryExhausted(reason: String) {
        val detail = reason.takeIf { value -> value.isNotBlank() }?.let { value -> "：$value" }
        val message = "设备硬解或原画连接失败，请确认设备支持该编码后返回重试" + (detail ?: "")
        updateState { current ->
            current.copy(
                status = EmbyPlaybackStatus.ERROR,
                message = message,
            )
        }
    }

    // All intervals and thresholds are in milliseconds; MAX_HISTORY_SIZE counts recent-history
    // entries.
    private companion object {
        const val MAX_HISTORY_SIZE = 30
        const val LOCAL_PROGRESS_INTERVAL_MS = 5_000L
        const val SERVER_REPORT_INTERVAL_MS = 10_000L
        const val HISTORY_WRITE_INTERVAL_MS = 5_000L
        const val END_THRESHOLD_MS = 45_000L
        const val NATURAL_END_TOLERANCE_MS = 1_000L
        const val RECOVERY_RETRY_DELAY_MS = 500L
        const val NEXT_EPISODE_PRELOAD_DELAY_MS = 1_500L
    }
}

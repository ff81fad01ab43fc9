/*
 * Loads a session's TV library catalogue through the repository, publishes it into the shared UI
 * state, and ties favorites sync, hydration and a background cache-and-refresh job to that
 * session. load runs under a mutex: it stops the previous background and hydration jobs, publishes
 * the repository root, sets up the directory-install prompt and progress reporting, then starts
 * the background job that republishes cached items. Each step rechecks session() against the owner
 * and drops its result once another session is active. The visibility and foreground flags gate
 * favorites sync and hydration, and browse serves top-level pages from sections that are already
 * published.
 */
package de.brasatra.hdsky.ui

import android.content.Context

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyLibrarySettingsStore
import de.brasatra.hdsky.data.EmbyMediaLibraryCacheStore
import de.brasatra.hdsky.data.TvHybridCheckStore
import de.brasatra.hdsky.data.TvHybridRepository
import de.brasatra.hdsky.data.TvInteractionBudget
import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.TvDirectoryInstallUi

import org.json.JSONObject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class TvHybridController(
    context: Context,
    private val api: EmbyApi,
    internal val scope: CoroutineScope,
    internal val state: MutableStateFlow<EmbyUiState>,
    internal val session: () -> EmbySession?,
    internal val settings: EmbyLibrarySettingsStore,
    internal val direct: suspend (EmbySession) -> Unit,
    private val cache: EmbyMediaLibraryCacheStore,
    private val onLibrariesLoaded: () -> Unit = {}
) {
    internal val app = context.applicationContext
    // The repository gets hydrate as a callback, so it can start hydration itself; hydrate cancels
    // any earlier run first.
    val repository = TvHybridRepository(context, api, ::hydrate)
    internal val checks = TvHybridCheckStore(context.applicationContext)
    // Keeps loads from interleaving their cancel, fetch and publish steps; a reload started from
    // the install prompt waits here until the outer load has returned.
    private val lock = Mutex()
    private val favorites = TvFavoritesSync(context, api, scope, state, session, TvHybridControllerFavorites(this), cache)
    private var background: Job? = null
    private var hydration: Job? = null
    // Session whose catalogue is in state; publish reuses its items, resume rehydrates only for
    // it, and cancel clears it.
    private var publishedOwner: EmbySession? = null
    internal var visible = false
    internal var foreground = true
    internal var retryDirectory = false
    internal var directoryAllowed = false
    // Grows by one on every call that sets visible or foreground to true, repeated calls included.
    internal var resumeEpoch = 0L
    fun watchVisible(value: Boolean) {
        visible = value
        // Favorites start here on visibility alone, while foreground() also requires visible.
        if (value) session()?.let(favorites::start) else favorites.cancel()
        if (value) {
            resumeEpoch += 1
            // Rehydration on resume runs only while the published catalogue belongs to the active
            // session; after cancel() publishedOwner is null, so nothing runs.
            publishedOwner?.takeIf { session() == it }
                ?.let(::hydrate)
        } else {
            hydration?.cancel()
        }
    }

    fun foreground(value: Boolean) {
        foreground = value
        // Favorites run only with both flags true; any other combination cancels them.
        if (value && visible) session()?.let(favorites::start) else favorites.cancel()
        if (value) {
            resumeEpoch += 1
            publishedOwner?.takeIf { session() == it }
                ?.let(::hydrate)
        } else {
            hydration?.cancel()
        }
    }

    // Example: visible and foreground but with a playback URL set gives false; all five conditions
    // must hold.
    internal fun eligible(): Boolean = foreground && visible &&
        state.value.playbackUrl == null && !state.value.loadingPlayback && TvInteractionBudget.isIdle()

    // Clearing publishedOwner means the next publish reuses no items and resume does not
    // rehydrate.
    fun cancel() {
        favorites.cancel()
        hydration?.cancel()
        background?.cancel()
        repository.cancel()
        publishedOwner = null
    }

    suspend fun load(owner: EmbySession, force: Boolean = false): Boolean = lock.withLock {
        // cancelAndJoin waits for the old jobs to end, so none of them can publish after this load
        // starts.
        background?.cancelAndJoin()
        hydration?.cancelAndJoin()
        if (session() != owner) return false
        if (foreground && visible) favorites.start(owner)
        try {
            val root = repository.load(owner)
            if (session() != owner) return false
            // A null cached root falls back to a full refresh.
            publish(owner, root ?: repository.refresh(owner))
            TvHybridCatalog.register(owner, repository)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            repository.cancel()
            return false
        }

        // Runs the action only while the session that built the prompt is still active.
        fun current(action: () -> Unit) {
            if (session() == owner) action()
        }

        // Without an installed directory the prompt offers confirm, hide and open, and each of
        // them does nothing once another session is active.
        directoryAllowed = repository.directoryInstalled
        if (!directoryAllowed) {
            state.update {
                it.copy(
                    directoryInstall = TvDirectoryInstallUi(
                        confirm = {
                            current {
                                retryDirectory = true
                                state.update { it.copy(directoryInstall = it.directoryInstall?.copy(running = true)) }
                                // The reload runs in a new coroutine, so it waits on the lock
                                // until this load has returned.
                                scope.launch {
                                    try {
                                        repository.setDirectoryInstalled(true)
                                        // A false reload for the same session turns the running
                                        // dialog into a failure message; after a session change
                                        // the dialog is left as it is.
                                        if (!load(owner) && session() == owner) {
                                            state.update {
                                                it.copy(
                                                    directoryInstall = it.directoryInstall?.copy(
                                                        running = false,
                                                        message = "Verzeichnis-Laden fehlgeschlagen."
                                                    )
                                                )
                                            }
                                        }
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (_: Exception) {
                                        // A thrown error also stops the repository and shows the
                                        // failure message.
                                        repository.cancel()
                                        state.update {
                                            it.copy(
                                                directoryInstall = it.directoryInstall?.copy(
                                                    running = false,
                                                    message = "Verzeichnis-Laden fehlgeschlagen."
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        },
                        hide = {
                            current {
                                retryDirectory = true
                                state.update { it.copy(directoryInstall = it.directoryInstall?.copy(visible = false)) }
                            }
                        },
                        open = { current { state.update { it.copy(directoryInstall = it.directoryInstall?.copy(visible = true)) } } }
                    )
                )
            }
        } else {
            // The dialog of an install that the user started stays, to show its progress and its end.
            state.update { it.copy(directoryInstall = it.directoryInstall?.takeIf { ui -> ui.running || ui.completed }) }
        }
        val phaseUpdate = loadPhaseUpdate(owner)
        // Only the state fields are guarded by the session check; the install-panel progress is
        // reported in every case.
        repository.setDirectoryProgress { message, active, done, total ->
            if (session() == owner) {
                // The lock message is set only while directory work is active and cleared when it
                // ends.
                state.update {
                    it.copy(
                        tvHybridDirectoryLockMessage = if (active) message else null,
                        tvHybridDirectoryActive = active
                    )
                }
            }
            // The install panel shows the same progress (loadPhaseUpdate.kt).
            phaseUpdate(message, done, total)
        }
        // Without a public cache key no background job starts and load returns false, even though
        // the catalogue above is already published.
        val key = repository.publicCacheKey ?: return false
        // The refresh is a child of background, so cancelling background in the next load or in
        // cancel() stops it too.
        background = scope.launch {
            // The catalogue's refresh and directory sync run beside the cache read, until the session changes.
            launch { runTvHybridLoad(force, this@TvHybridController, owner, key) }
            val saved = withContext(Dispatchers.IO) {
                cache.read(owner, force, key)
            } ?: return@launch
            if (session() != owner || !repository.active(owner)) return@launch
            publish(owner, repository.cachedItems(saved, key))
        }
        return true
    }

    internal suspend fun publish(
        owner: EmbySession,
        root: JSONObject
    ) {
        val current = state.value
        // Items already shown for the same owner go to publishPrepared keyed by id; a new owner
        // gets an empty map.
        val existing = if (publishedOwner == owner) current.librarySections
            .flatMap { it.items }.associateBy { it.id } else emptyMap()
        val sections = withContext(Dispatchers.Default) {
            publishSections(owner, root)
        }
        val publication = withContext(Dispatchers.Default) {
            publishPrepared(owner, sections, existing)
        }
        // Both computations suspend, so the session is checked again afterwards.
        if (session() != owner) return
        // If this owner's sections changed during the computation, a newer publish has already
        // written them and this result is dropped; the first publish for an owner skips this
        // check.
        if (publishedOwner == owner && state.value.librarySections != current.librarySections) return
        publishedOwner = owner
        // The default order is the settings' library ids in their returned order, e.g. settings
        // for A then B give [A, B].
        state.update {
            it.copy(
                librarySections = publication.third,
                librarySettings = publication.first,
                libraries = publication.second,
                defaultLibraryOrder = publication.first.map { setting -> setting.library.id },
                loading = false,
                error = null
            )
        }
        onLibrariesLoaded()
        // Each publish that reaches the state ends by restarting hydration for the owner.
        hydrate(owner)
    }

    // The user's own flags and resume entries join the published catalogue (TvHybridControllerHydrate.kt).
    private fun hydrate(owner: EmbySession) {
        // Only one hydration runs at a time.
        hydration?.cancel()
        hydration = scope.launch {
            if (!repository.active(owner)) return@launch
            hydrateSession(this@TvHybridController, owner)
        }
    }

    suspend fun browse(owner: EmbySession, parent: String, breadcrumbs: List<EmbyBreadcrumb>): Boolean {
        // Only top-level pages, one breadcrumb deep, are served from the published sections;
        // deeper paths and inactive owners return false.
        if (!repository.active(owner) || breadcrumbs.size != 1) return false
        val section = state.value.librarySections.firstOrNull { it.library.id == parent } ?: return false
        // A section whose items are not yet loaded also returns false.
        val items = section.items ?: return false
        val seen = state.value
        val rows = browseRows(items, seen)
        // If the user moved on while the rows were built, the call returns true without writing
        // state.
        if (session() != owner || state.value.breadcrumbs != breadcrumbs) return true
        state.update {
            // Rows built for an older sort mode or filter are discarded, and the call still
            // returns true.
            if (it.sortMode == seen.sortMode && it.libraryFilter == seen.libraryFilter) {
                it.copy(
                    items = items,
                    homeSections = rows,
                    loading = false
                )
            } else {
                it
            }
        }
        return true
    }
}

/*
 * Keeps the Emby library list, per-library item sections, favorites and the current browse view in
 * the shared `state` flow, dropping any result whose session or navigation has gone stale.
 * `loadLibraries` fetches libraries and applies stored visibility and order settings. It then
 * refreshes every visible library's items, at most two at a time, and finally restores or clears
 * the selected library, ending in `loadItemsNow`. `loadItemsNow` shows a cached preview first,
 * then fetches fresh items, stores them in `mediaCacheStore` and publishes them with prepared home
 * sections. `setVisibility`, `move` and `reset` all edit the settings list and go through
 * `applySettings`, which persists it, notifies listeners and re-derives the visible libraries and
 * sections.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyLibrarySettingsStore
import de.brasatra.hdsky.data.EmbyMediaLibraryCacheStore
import de.brasatra.hdsky.data.TvDirectRefreshStore
import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal class EmbyLibraryController(
    internal val api: EmbyApi,
    private val librarySettingsStore: EmbyLibrarySettingsStore,
    internal val mediaCacheStore: EmbyMediaLibraryCacheStore,
    private val imageContext: Context,
    internal val state: MutableStateFlow<EmbyUiState>,
    internal val sessionProvider: () -> EmbySession?,
    private val showError: (String) -> Unit,
    private val onHiddenSelectedLibrary: (EmbyLibrary) -> Unit,
    private val onSettingsChanged: (List<EmbyLibrarySetting>) -> Unit = {},
    private val onLoaded: () -> Unit = {}
) {
    // Refresh helper used by both `loadLibraries` and `loadItemsNow`; each call gets the items
    // already held for a library so it can return them or build on them.
    internal val freshness = TvDirectRefreshStore(imageContext)
    // Limits the per-library refreshes in `loadLibraries` to two running at once.
    internal val refreshSlots = Semaphore(2)
    // Incremented on every navigation so that results of older navigations are dropped.
    private var browseGeneration = 0L

    // The navigation values are read before the first suspension, so the later breadcrumb
    // comparison can detect a navigation made while loading.
    suspend fun loadLibraries(activeSession: EmbySession, force: Boolean = false) {
        val hadBreadcrumbs = state.value.breadcrumbs.isNotEmpty()
        val selectedLibraryId = state.value.selectedLibraryId
        val breadcrumbs = state.value.breadcrumbs
        state.update { it.copy(loading = true) }
        val own = api.libraries(activeSession)
        // If the session changed during the request, the load is abandoned and `loading` is left
        // as it is.
        if (sessionProvider() != activeSession) return
        val settings = librarySettingsStore.load(activeSession, own)
        val visible = settings.filter { it.visible }.map { it.library }
        // Sections from the previous load are kept, with the library object replaced, so existing
        // items stay on screen while the refresh runs.
        val preservedSections = state.value.librarySections.associateBy { it.library.id }
        state.update {
            it.copy(
                libraries = visible,
                librarySettings = settings,
                librarySections = visible.map { library ->
                    preservedSections[library.id]?.copy(library = library) ?: EmbyLibrarySection(library)
                },
                defaultLibraryOrder = own.map { library -> library.id }
            )
        }
        mediaCacheStore.updateLibraries(activeSession, visible, settings)
        onLoaded()
        // A failed favorites request keeps the favorites already in state.
        val favoritesResult = runCatching { api.favoriteItems(activeSession) }
        val freshFavorites = favoritesResult.getOrDefault(state.value.favoriteItems)
        // Each library refreshes in its own `async` inside `coroutineScope`, and all of them are
        // awaited. A library whose refresh fails falls back to its preserved items, so one failure
        // does not fail the whole load.
        val itemsByLibraryId = coroutineScope {
            visible.map { library ->
                library.id to async {
                    refreshSlots.withPermit {
                        runCatching {
                            freshness.refresh(api, activeSession, library.id, preservedSections[library.id]?.items.orEmpty(), force, true)
                        }.getOrDefault(preservedSections[library.id]?.items.orEmpty())
                    }
                }
            }.associate { (libraryId, deferred) -> libraryId to deferred.await() }
        }
        if (sessionProvider() != activeSession) return
        val favorites = withContext(Dispatchers.Default) { deduplicateFavoriteItems(freshFavorites) }
        mediaCacheStore.updateFavorites(activeSession, favorites)
        val sections = withContext(Dispatchers.Default) {
            visible.mapNotNull { library ->
                val items = itemsByLibraryId[library.id].orEmpty()
                // Libraries with no items get no section.
                items.takeIf { it.isNotEmpty() }?.let { EmbyLibrarySection(library, it) }
            }
        }
        state.update {
            it.copy(
                librarySections = it.libraries.mapNotNull { library -> sections.firstOrNull { section -> section.library.id == library.id } },
                defaultLibraryOrder = own.map { library -> library.id },
                favoriteItems = favorites,
                loading = false
            )
        }
        // If the user navigated while the load ran, their view is left alone.
        if (state.value.breadcrumbs != breadcrumbs) return
        // When no folder was open at the start, the home view is shown with the selection cleared.
        if (!hadBreadcrumbs) {
            state.update { it.copy(selectedLibraryId = "", selectedLibraryName = "", items = emptyList(), homeSections = emptyList(), breadcrumbs = emptyList()) }
            return
        }
        // Falls back to the first visible library when the selected one is hidden or gone. With no
        // libraries at all, the selection is cleared.
        val library = visible.firstOrNull { it.id == selectedLibraryId } ?: visible.firstOrNull()
        if (library == null) {
            state.update { it.copy(selectedLibraryId = "", selectedLibraryName = "", items = emptyList(), homeSections = emptyList(), breadcrumbs = emptyList()) }
            return
        }
        val restoredPath = listOf(EmbyBreadcrumb(library.id, library.name))
        state.update { it.copy(selectedLibraryId = library.id, selectedLibraryName = library.name, breadcrumbs = restoredPath) }
        loadItemsNow(activeSession, library.id, restoredPath)
    }

    suspend fun loadItemsNow(activeSession: EmbySession, parentId: String, breadcrumbs: List<EmbyBreadcrumb>) {
        // Each call claims a new generation. Any older call still in progress will then fail its
        // `navigationGeneration != browseGeneration` checks and return without writing.
        val navigationGeneration = browseGeneration + 1L
        browseGeneration = navigationGeneration
        // `cachedSection` is true only when the path is exactly the selected library's root. That
        // preview comes from `librarySections`; any other folder's preview is read from the disk
        // cache on the IO dispatcher.
        val cachedSection = breadcrumbs.size == 1 && breadcrumbs.first().id == state.value.selectedLibraryId
        val preview = if (cachedSection) {
            state.value.librarySections.firstOrNull { it.library.id == parentId }?.items
        } else {
            withContext(Dispatchers.IO) { mediaCacheStore.load(activeSession)?.navigationItems?.get(parentId) }
        }
        // Home sections are kept only when the path is unchanged, so a different folder's sections
        // never appear for the new path. Without a preview, the old items stay until fresh ones
        // arrive.
        state.update { it.copy(items = preview ?: it.items, homeSections = if (it.breadcrumbs == breadcrumbs) it.homeSections else emptyList(), breadcrumbs = breadcrumbs, loading = true) }
        if (preview != null) {
            val beforeSettings = state.value
            val preparedPreview = withContext(Dispatchers.Default) { buildEmbyHomeSections(preview, beforeSettings.sortMode, beforeSettings.libraryFilter) }
            // Stale if the session, the generation or the path changed while the sections were
            // built.
            if (sessionProvider() != activeSession || navigationGeneration != browseGeneration || state.value.breadcrumbs != breadcrumbs) return
            // The preview sections are skipped if sort mode or filter changed during the build.
            // The loop below rebuilds them for the fresh items anyway.
            state.update { current ->
                if (current.sortMode != beforeSettings.sortMode || current.libraryFilter != beforeSettings.libraryFilter) current else current.copy(homeSections = preparedPreview)
            }
        }
        // The library root goes through `freshness` with `force` false; other folders are fetched
        // directly.
        val fresh = runCatching {
            if (cachedSection) {
                freshness.refresh(api, activeSession, parentId, preview.orEmpty(), false, true)
            } else {
                api.items(activeSession, parentId)
            }
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            preview ?: throw error
        }
        if (sessionProvider() != activeSession || navigationGeneration != browseGeneration || state.value.breadcrumbs != breadcrumbs) return
        // The fresh items are written to the library-section cache or the per-folder navigation
        // cache, matching where the preview came from.
        if (cachedSection) {
            state.value.librarySections.firstOrNull { it.library.id == parentId }?.library?.let { library ->
                mediaCacheStore.updateLibrarySection(activeSession, EmbyLibrarySection(library, fresh))
            }
        } else {
            mediaCacheStore.updateNavigation(activeSession, parentId, fresh)
        }
        if (sessionProvider() != activeSession || navigationGeneration != browseGeneration || state.value.breadcrumbs != breadcrumbs) return
        var beforeSettings = state.value
        // Sections are prepared off the main thread; redo the work if sort mode or filter changed meanwhile.
        while (true) {
            val settingsSnapshot = beforeSettings
            val expectedHomeSections = withContext(Dispatchers.Default) { buildEmbyHomeSections(fresh, settingsSnapshot.sortMode, settingsSnapshot.libraryFilter) }
            if (sessionProvider() != activeSession || navigationGeneration != browseGeneration || state.value.breadcrumbs != breadcrumbs) return
            val currentSettings = state.value
            // Commits only if sort mode and filter still equal the snapshot used for the build.
            // Otherwise it retries with the new values, until the settings stay put for one build
            // or the navigation turns stale.
            if (currentSettings.sortMode == settingsSnapshot.sortMode && currentSettings.libraryFilter == settingsSnapshot.libraryFilter) {
                // Clears both `refreshing` and `loading`, ending any pull-to-refresh indicator
                // together with the load.
                state.update { it.copy(items = fresh, homeSections = expectedHomeSections, refreshing = false, loading = false) }
                return
            }
            if (sessionProvider() != activeSession || navigationGeneration != browseGeneration || state.value.breadcrumbs != breadcrumbs) return
            beforeSettings = state.value
        }
    }

    fun setVisibility(libraryId: String, visible: Boolean) {
        val beforeSettings = state.value
        // Refuses to hide the last visible library. With two visible, hiding one passes (count 2);
        // hiding the remaining one then fails (count 1) and only sets the error. Showing a library
        // is never refused.
        if (!visible && beforeSettings.librarySettings.count { it.visible } <= 1) {
            state.update { it.copy(error = "至少保留一个媒体库显示") }
            return
        }
        val libraries = beforeSettings.librarySettings.map { if (it.library.id == libraryId) it.copy(visible = visible) else it }
        applySettings(libraries)
        // When the selected library was hidden, the callback receives the first visible library in
        // the new order.
        if (!visible && beforeSettings.selectedLibraryId == libraryId) {
            libraries.firstOrNull { it.visible }?.library?.let(onHiddenSelectedLibrary)
        }
    }

    // Swaps the library with the one `offset` positions away. An unknown id or an out-of-range
    // target does nothing; for example, index 0 with offset -1 gives -1.
    fun move(libraryId: String, offset: Int) {
        val libraries = state.value.librarySettings.toMutableList()
        val index = libraries.indexOfFirst { it.library.id == libraryId }
        val targetIndex = index + offset
        if (index < 0 || targetIndex !in libraries.indices) return
        val setting = libraries[targetIndex]
        libraries[targetIndex] = libraries[index]
        libraries[index] = setting
        applySettings(libraries)
    }

    // Restores the server order from `defaultLibraryOrder` and makes those libraries visible.
    // Settings absent from that order keep their current order and visibility and are appended;
    // ids with no setting are skipped.
    fun reset() {
        val current = state.value
        val defaultIds = current.defaultLibraryOrder.toSet()
        val ordered = current.defaultLibraryOrder.mapNotNull { id -> current.librarySettings.firstOrNull { it.library.id == id }?.copy(visible = true) }
        val remaining = current.librarySettings.filter { it.library.id !in defaultIds }
        val libraries = ordered + remaining
        if (libraries.isNotEmpty()) {
            applySettings(libraries)
        }
    }

    // Without a session it reports an error and changes nothing. Otherwise it persists the
    // settings and notifies listeners before updating state.
    private fun applySettings(settings: List<EmbyLibrarySetting>) {
        val session = sessionProvider() ?: run { showError("请先登录 Emby"); return }
        librarySettingsStore.persist(session, settings)
        onSettingsChanged(settings)
        val visible = settings.filter { it.visible }.map { it.library }
        // Existing sections are only filtered and reordered, never fetched here. A library that
        // has just been made visible has no section until the next `loadLibraries`.
        state.update { current ->
            val sectionsById = current.librarySections.associateBy { it.library.id }
            current.copy(
                libraries = visible,
                librarySettings = settings,
                librarySections = visible.mapNotNull { sectionsById[it.id] }
            )
        }
    }
}

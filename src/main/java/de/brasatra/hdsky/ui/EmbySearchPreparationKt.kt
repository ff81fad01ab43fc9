/*
 * Builds the search result view for a term while the search state still matches it. It aggregates
 * media versions, then filters and sorts them on Dispatchers.Default, and it repeats that work
 * until the sort mode and library filter are unchanged across a computation. Only then does it
 * write the results into the state flow.
 */
@file:JvmName("EmbySearchPreparationKt")

package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

suspend fun prepareEmbySearch(
    state: MutableStateFlow<EmbyUiState>,
    items: List<EmbyMediaItem>,
    term: String,
    history: List<String>,
    active: () -> Boolean
) {
    // Returns without touching state if the caller is no longer active, search mode is off, or the
    // query now holds another term.
    if (!active() || !state.value.searchMode || state.value.searchQuery != term) return
    var sortMode = state.value.sortMode
    var libraryFilter = state.value.libraryFilter
    var resultItems = withContext(Dispatchers.Default) {
        sortEmbyItems(
            filterEmbyItems(aggregateMediaVersions(items), libraryFilter),
            sortMode
        )
    }
    // Recompute while the sort mode or library filter changed during the background work.
    while (true) {
        if (!active() || !state.value.searchMode || state.value.searchQuery != term) return
        // Example: if the user switches the sort mode during sorting, the captured mode differs,
        // so the list is rebuilt with the new mode before publishing.
        if (sortMode == state.value.sortMode && libraryFilter == state.value.libraryFilter) break
        if (!active() || !state.value.searchMode || state.value.searchQuery != term) return
        sortMode = state.value.sortMode
        libraryFilter = state.value.libraryFilter
        resultItems = withContext(Dispatchers.Default) {
            sortEmbyItems(
                filterEmbyItems(aggregateMediaVersions(items), libraryFilter),
                sortMode
            )
        }
    }
    // items keeps the raw input, while the single grid section holds the filtered, sorted results.
    state.update {
        it.copy(
            items = items,
            homeSections = listOf(
                EmbyHomeSection(title = "搜索结果", items = resultItems, grid = true)
            ),
            searchHistory = history,
            loading = false
        )
    }
}

/** Leaves search mode: the query and its results go; the caller reloads the browse level. */
internal fun EmbyUiState.withSearchCleared(): EmbyUiState =
    copy(searchQuery = "", searchMode = false, items = emptyList(), homeSections = emptyList(), loading = false)

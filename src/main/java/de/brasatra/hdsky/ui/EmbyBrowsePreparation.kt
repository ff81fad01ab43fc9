/*
 * Records sort and filter, then builds home sections in the background and stores them only if
 * nothing relevant changed meanwhile.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** 异步生成首页分组并 **更新** 当前状态（仅当浏览状态、排序与分类均未变时）。 */
fun CoroutineScope.prepareEmbyBrowse(
    state: MutableStateFlow<EmbyUiState>,
    sort: EmbySortMode = state.value.sortMode,
    filter: EmbyLibraryFilter = state.value.libraryFilter,
) {
    // Applied before the snapshot so the later check sees the requested sort and filter.
    state.update { it.copy(sortMode = sort, libraryFilter = filter) }
    val snapshot = state.value
    launch {
        // Groups the snapshot's items, not whatever the state holds when grouping ends.
        val home = withContext(Dispatchers.Default) { buildEmbyHomeSections(snapshot.items, sort, filter) }
        // Items are compared by identity, so a reloaded list, even if equal, discards the result.
        state.update { current ->
            if (current.serverUrlInput == snapshot.serverUrlInput &&
                current.userName == snapshot.userName &&
                current.loggedIn == snapshot.loggedIn &&
                current.items === snapshot.items &&
                current.breadcrumbs == snapshot.breadcrumbs &&
                current.sortMode == sort &&
                current.libraryFilter == filter
            ) {
                current.copy(homeSections = home)
            } else {
                current
            }
        }
    }
}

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
    state.update { it.copy(sortMode = sort, libraryFilter = filter) }
    // Snapshot taken after the update, so later checks see the new sort and filter.
    val snap = state.value
    launch {
        // Built on Dispatchers.Default from the snapshot's items.
        val home = withContext(Dispatchers.Default) { buildEmbyHomeSections(snap.items, sort, filter) }
        // Items are compared by reference, so any replaced list drops these stale sections.
        state.update { s ->
            if (s.serverUrlInput == snap.serverUrlInput &&
                s.userName == snap.userName &&
                s.loggedIn == snap.loggedIn &&
                s.items === snap.items &&
                s.breadcrumbs == snap.breadcrumbs &&
                s.sortMode == sort &&
                s.libraryFilter == filter
            ) {
                s.copy(homeSections = home)
            } else {
                s
            }
        }
    }
}

/*
 * Ties a row key and its scroll state to poster focus requesters kept in insertion order.
 */
package de.brasatra.hdsky.ui.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

class TvHomeRow(
    val key: String,
    val state: LazyListState,
    val navigation: TvWatchNavigation?,
    var firstId: String,
) {
    val posters: LinkedHashMap<String, FocusRequester> = LinkedHashMap()
    var focusedId: String = ""

    fun rememberPoster(id: String) {
        // With no navigation object this does nothing; otherwise it writes the row key, poster id
        // and current scroll position into that shared object.
        val nav = navigation ?: return
        nav.posterRow = key
        nav.posterId = id
        nav.rowIndex = state.firstVisibleItemIndex
        nav.rowOffset = state.firstVisibleItemScrollOffset
    }
}

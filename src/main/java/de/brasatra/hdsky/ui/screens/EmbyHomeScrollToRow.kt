/*
 * Scrolls the list to the row for a given key, waits one frame, then focuses the start of that
 * row.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import de.brasatra.hdsky.ui.tv.TvWatchNavigation
import de.brasatra.hdsky.ui.tv.focusRowStart

private suspend fun scrollToRow(
    rowKeys: List<String>,
    previous: String,
    listState: LazyListState,
    watchNavigation: TvWatchNavigation?,
) {
    // Example: with rowKeys [a, library:b] and previous library:b, the index is 1+1+1 = 3; a key
    // not in rowKeys gives -1+1 = 0 before the library offset.
    val rowIndex = rowKeys.indexOf(previous) + 1 + if (previous.startsWith("library:")) 1 else 0
    listState.scrollToItem(rowIndex)
    withFrameNanos { }
    watchNavigation?.focusRowStart(previous)
}

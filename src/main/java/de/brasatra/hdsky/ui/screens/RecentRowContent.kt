/*
 * Fills the recent row's lazy list. It first deduplicates the history by media focus key, then
 * registers one item per remaining entry. The key, content-type and card lambdas all read that
 * same deduplicated list, so an index means the same entry in each of them.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import de.brasatra.hdsky.data.mediaFocusKey
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class RecentRowContent(
    private val recentItems: List<EmbyHistoryEntry>,
    private val onResumeItem: (EmbyMediaItem) -> Unit,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Entries sharing a focus key are shown once; the first one wins.
        val uniqueItems = recentItems.distinctBy { recent -> mediaFocusKey(recent.item) }
        // The "recent-" prefix keeps these keys apart from the "favorite-" keys built from the
        // same focus key. Compose rejects duplicate keys within one lazy list, so the dedup above
        // is what keeps these keys unique.
        val key: (EmbyHistoryEntry) -> Any = { recent -> "recent-${mediaFocusKey(recent.item)}" }
        // The count is the deduplicated size, which bounds every index the lambdas receive. The
        // card group uses the same id as the trace event inside RecentItemContent.
        scope.items(
            uniqueItems.size,
            RecentKeyOfItem(key, uniqueItems),
            RecentContentTypeOfItem(RecentNoContentType, uniqueItems),
            composableLambdaInstance(
                -632812321,
                true,
                RecentItemContent(
                    items = uniqueItems,
                    onResumeItem = onResumeItem,
                    state = state,
                    watchNavigation = watchNavigation,
                    onOpenItem = onOpenItem,
                    listState = listState
                )
            ) as @Composable LazyItemScope.(Int) -> Unit
        )
    }
}

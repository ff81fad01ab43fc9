/*
 * Draws the 最近添加 row of the home list, wrapping the given recent items in an EmbyHomeSection.
 * Opening a card goes through openDetails with the shared state, the watch navigation and the list
 * scroll state. bodyEntry links the row to the body focus requester under the "latest" tag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class EmbyHomeRecentItem(
    private val recentAddedItems: List<EmbyMediaItem>,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation?,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
    private val firstBody: String,
    private val bodyFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HomeMediaRow(
            section = EmbyHomeSection("最近添加", recentAddedItems),
            onOpenItem = { item ->
                openDetails(state, watchNavigation, onOpenItem, listState, item)
            },
            modifier = bodyEntry(Modifier, firstBody, bodyFocus, "latest"),
        )
    }
}

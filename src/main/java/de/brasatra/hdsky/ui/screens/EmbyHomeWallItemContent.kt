/*
 * Renders one row of an Emby home wall grid as a lazy list item. The class holds the rows, focus
 * requesters and navigation inputs, and its LazyItemScope.invoke extension draws the row at a
 * given index as equal-width poster cards. The first wall row gets a body-entry modifier tagged
 * "wall", the first wall item's card gets the grid focus requester, and each click goes through
 * OpenDetailsAction.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class EmbyHomeWallItemContent(
    private val items: List<List<EmbyMediaItem>>,
    private val wallRows: List<List<EmbyMediaItem>>,
    private val firstBody: String,
    private val bodyFocus: FocusRequester,
    private val columns: Int,
    private val wallItems: List<EmbyMediaItem>,
    private val gridFocus: FocusRequester,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val row = items[index]
        // The comparison is by identity, so a row matches only if it is the same list instance as
        // the first of wallRows, not just a list with equal contents; with empty wallRows no row
        // matches.
        val isFirstWallRow = row === wallRows.firstOrNull()
        Row(
            modifier = Modifier
                .then(if (isFirstWallRow) Modifier.bodyEntry(firstBody, bodyFocus, "wall") else Modifier)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card and each padding spacer has weight 1f, so with columns = 4 and a 3-item
            // row, the three cards and one spacer each get a quarter of the width left after the
            // 12.dp gaps.
            row.forEach { item ->
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Only the very first wall item receives the grid focus requester.
                    val ownsFirstWallFocus = item.id == wallItems.firstOrNull()?.id
                    PosterMediaCard(
                        item = item,
                        onClick = OpenDetailsAction(item, state, watchNavigation, onOpenItem, listState),
                        showInfo = true,
                        modifier = if (ownsFirstWallFocus) Modifier.focusRequester(gridFocus) else Modifier,
                    )
                }
            }
            // Pad incomplete rows so cards keep the same width.
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/*
 * Draws the 我的收藏 section of the home list: a title with the favourites count, then a horizontal
 * row of landscape cards, one for each distinct focus key. Each card's click is an
 * OpenFavoriteDetailsAction built from the shared UI state, the watch navigation and the list
 * scroll state. bodyEntry ties the row's entry point to the body focus requester under the
 * "favorites" tag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.data.mediaFocusKey
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvHomeLazyRow
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class EmbyHomeFavoritesItem(
    private val state: EmbyUiState,
    private val firstBody: String,
    private val bodyFocus: FocusRequester,
    private val watchNavigation: TvWatchNavigation?,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HomeSectionTitle(title = "我的收藏", subtitle = "${state.favoriteItems.size} 部")
        // Items sharing a focus key are shown only once.
        val favoriteItems = state.favoriteItems.distinctBy(::mediaFocusKey)
        TvHomeLazyRow(
            "favorites",
            bodyEntry(Modifier, firstBody, bodyFocus, "favorites"),
            firstId = state.favoriteItems.firstOrNull()?.id.orEmpty(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Dropping duplicates first also keeps the row's keys unique, because favoriteItemKey
            // is built from the same focus key.
            items(
                items = favoriteItems,
                key = ::favoriteItemKey,
            ) { item ->
                FavoriteLandscapeCard(
                    item = item,
                    onClick = OpenFavoriteDetailsAction(
                        favorite = item,
                        state = state,
                        watchNavigation = watchNavigation,
                        onOpenItem = onOpenItem,
                        listState = listState,
                    ),
                )
            }
        }
    }
}

/** A favourite's key in the row: its focus key, kept apart from the 继续观看 row's keys by the prefix. */
internal fun favoriteItemKey(item: EmbyMediaItem): Any = "favorite-${mediaFocusKey(item)}"

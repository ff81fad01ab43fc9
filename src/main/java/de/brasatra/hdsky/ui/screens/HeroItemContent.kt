/*
 * Renders the home screen's hero banner as one lazy-list item, wrapping EmbyHomeHero in a Box that
 * serves as a body focus entry tagged "hero". Focus changes on the Box write into heroFocused,
 * which the caller shares. The selected slide lives in heroIndex: the hero reads its int value and
 * writes new indexes back through a callback. Choosing an item goes through openDetails with the
 * UI state, watch navigation, open callback and list state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp

import de.brasatra.hdsky.data.EmbyHeroArtwork
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class HeroItemContent(
    private val heroFocused: MutableState<Boolean>,
    private val firstBody: String,
    private val bodyFocus: FocusRequester,
    private val heroItems: List<EmbyHeroArtwork>,
    private val heroIndex: MutableIntState,
    private val blend: () -> Float,
    private val heroMaxHeight: Dp,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // hasFocus rather than isFocused, so focus on any child inside the hero also counts as
        // hero focus.
        Box(
            modifier = Modifier
                .bodyEntry(firstBody, bodyFocus, "hero")
                .onFocusChanged { heroFocused.value = it.hasFocus },
            contentAlignment = Alignment.TopStart,
        ) {
            EmbyHomeHero(
                heroItems,
                heroIndex.intValue,
                blend,
                { heroIndex.intValue = it },
                { item -> openDetails(state, watchNavigation, onOpenItem, listState, item) },
                heroMaxHeight,
            )
        }
    }
}

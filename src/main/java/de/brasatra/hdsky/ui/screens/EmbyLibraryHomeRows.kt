/*
 * Builds the Emby library part of a TV home screen: a header that counts visible libraries and has
 * a settings button, one horizontal poster row per library section, and a button that opens layout
 * editing. Each row sorts and filters its section's items off the main thread and shows a
 * placeholder until the first result is ready. Rows show only a fixed number of cards. D-pad keys
 * on a row's title scroll the row to its start and move focus into the first poster, or hand focus
 * up to the previous row through the shared TV watch navigation.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.mediaFocusKey
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.displayEmbyLibraryItems
import de.brasatra.hdsky.ui.tv.TvHomeLazyRow
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.ui.tv.LocalTvWatchNavigation
import de.brasatra.hdsky.ui.tv.rememberTvListState
import de.brasatra.hdsky.ui.tv.tvClickable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caps the cards a home row renders, while the title count still uses the full sorted and filtered
 * list; with 30 items the title reads "30 部" but only 12 cards are shown.
 */
private const val HOME_LIBRARY_CARD_LIMIT = 12

@Composable
internal fun LibraryHomeHeader(state: EmbyUiState, onOpenSettings: () -> Unit) {
    // The first number counts only libraries marked visible, and the second counts all of them, so
    // 3 shown out of 5 reads "3 / 5".
    val visibleCount = state.librarySettings.count { it.visible }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("媒体库", color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text("$visibleCount / ${state.librarySettings.size} 个", color = HDSkyMuted, fontSize = 12.sp)
        // The weighted spacer takes the leftover width, which pushes the settings button to the
        // far end of the header.
        Spacer(Modifier.weight(1f))
        TvIconButton(onOpenSettings) { Icon(Icons.Default.Settings, null, tint = HDSkyMuted) }
    }
}

@Composable
internal fun LibraryHomeRow(
    section: EmbyLibrarySection,
    sortMode: EmbySortMode,
    filter: EmbyLibraryFilter,
    onOpenLibrary: (EmbyLibrary) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    modifier: Modifier = Modifier,
    titleFocus: FocusRequester? = null,
) {
    // Recomputes whenever the section's items, the sort mode or the filter change. The value is
    // null only until the first result arrives, and that null selects the placeholder branch and
    // the raw count in the title.
    val itemsState = produceState<List<EmbyMediaItem>?>(null, section.items, sortMode, filter) {
        value = withContext(Dispatchers.Default) { displayEmbyLibraryItems(section, sortMode, filter) }
    }
    val items = itemsState.value ?: emptyList()
    val tvNavigation = LocalTvWatchNavigation.current
    val firstItemId = items.firstOrNull()?.id
    // Keyed on the library id, so a different library in this slot gets a fresh requester. It is
    // attached only to the card whose id matches the first item.
    val firstItemFocus = remember(section.library.id) { FocusRequester() }
    val rowListState = rememberTvListState()
    val rowScope = rememberCoroutineScope()

    Column(modifier, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        val titleModifier = Modifier
            .fillMaxWidth()
            .then(if (titleFocus != null) Modifier.focusRequester(titleFocus) else Modifier)
            .clip(RoundedCornerShape(12.dp))
            // Down moves focus to the first poster, Up hands focus back to the previous row.
            .onPreviewKeyEvent { event ->
                when {
                    // Down is consumed only when there are items; with an empty list the event is
                    // left for default focus handling.
                    event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown && items.isNotEmpty() -> {
                        // The sequence matters: scroll to index 0 so the first card is composed,
                        // wait one frame so its focusRequester modifier is attached, then request
                        // focus. runCatching drops the exception if the requester is still not
                        // attached.
                        rowScope.launch {
                            rowListState.scrollToItem(0)
                            withFrameNanos { }
                            runCatching { firstItemFocus.requestFocus() }
                        }
                        true
                    }
                    event.key == Key.DirectionUp && event.type == KeyEventType.KeyDown -> {
                        // Passes this row's key so the navigation can find the row above. When no
                        // navigation is provided, Up is still consumed and nothing moves.
                        tvNavigation?.enterPreviousRow?.invoke("library:${section.library.id}")
                        true
                    }
                    // Also consumes the key release of both arrows, so other handlers never see
                    // only half of a press this title handled.
                    event.type == KeyEventType.KeyUp && (event.key == Key.DirectionDown || event.key == Key.DirectionUp) -> true
                    else -> false
                }
            }
            .tvClickable { onOpenLibrary(section.library) }
            .padding(horizontal = 16.dp, vertical = 2.dp)
        Row(titleModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(section.library.name, color = HDSkyText, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // Before the first result, shows the unfiltered section size. After that it shows the
            // sorted and filtered count.
            Text("${if (itemsState.value == null) section.items.size else items.size} 部", color = HDSkyMuted, fontSize = 11.sp)
            Icon(Icons.Filled.KeyboardArrowRight, "打开媒体库", tint = HDSkyMuted)
        }
        when {
            // Shows a fixed-height box with a waiting message while the first computation is
            // pending.
            itemsState.value == null -> Box(Modifier.fillMaxWidth().height(230.dp), contentAlignment = Alignment.Center) { Text("正在准备海报…", color = HDSkyMuted, fontSize = 12.sp) }
            // Shown when sorting and filtering leave nothing to display.
            items.isEmpty() -> Text("这个媒体库暂时没有可展示的内容。", color = HDSkyMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
            else -> TvHomeLazyRow(
                key = "library:${section.library.id}",
                state = rowListState,
                firstId = firstItemId.orEmpty(),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val visibleItems = items.take(HOME_LIBRARY_CARD_LIMIT)
                items(
                    count = visibleItems.size,
                    key = { index -> "${section.library.id}-${mediaFocusKey(visibleItems[index])}" },
                ) { index ->
                    val item = visibleItems[index]
                    PosterMediaCard(
                        item,
                        onClick = { onOpenItem(item) },
                        modifier = if (item.id == items.firstOrNull()?.id) Modifier.focusRequester(firstItemFocus) else Modifier,
                    )
                }
            }
        }
    }
}

/**
 * Centers a single text button that runs the caller's onClick to open layout editing.
 */
@Composable
internal fun EditLibraryLayoutButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        TvTextButton(onClick = onClick) { Text("编辑媒体库布局") }
    }
}

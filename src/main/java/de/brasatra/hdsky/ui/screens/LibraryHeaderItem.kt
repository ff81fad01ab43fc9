/*
 * Draws the library header as a lazy-list item and passes D-pad focus from it down into the poster
 * grid. The header holds the top focus requester and, when one is given, the body one too.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LibraryHeaderItem(
    private val state: EmbyUiState,
    private val onSetSortMode: (EmbySortMode) -> Unit,
    private val topFocus: FocusRequester,
    private val bodyFocus: FocusRequester?,
    private val wallItems: List<EmbyMediaItem>,
    private val scrollScope: CoroutineScope,
    private val listState: LazyListState,
    private val gridFocus: FocusRequester,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The title falls back to the last breadcrumb's title when the library name is blank, and
        // to empty text when there are no breadcrumbs.
        TvLibraryHeader(
            state.selectedLibraryName.ifBlank { state.breadcrumbs.lastOrNull()?.title.orEmpty() },
            state.sortMode,
            onSetSortMode,
            focus = Modifier
                .focusRequester(topFocus)
                .then(bodyFocus?.let { Modifier.focusRequester(it) } ?: Modifier)
                .onPreviewKeyEvent { event ->
                    if (event.key != Key.DirectionDown || wallItems.isEmpty()) return@onPreviewKeyEvent false
                    // Every Down event is consumed while the wall has items, but only KeyDown
                    // launches the move, so one press runs it once.
                    if (event.type == KeyEventType.KeyDown) {
                        scrollScope.launch {
                            listState.scrollToItem(0)
                            // Waiting one frame lets the scrolled list lay out before focus is
                            // requested; runCatching absorbs the failure if the grid cannot take
                            // focus yet.
                            withFrameNanos(NoOpFrameCallback)
                            runCatching { gridFocus.requestFocus() }
                        }
                    }
                    true
                },
        )
    }
}

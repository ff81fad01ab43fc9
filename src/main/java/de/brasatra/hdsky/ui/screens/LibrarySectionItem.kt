/*
 * Renders one library section as a row in a lazy list and connects it to focus handling and
 * navigation. The class holds everything the row needs. When it is invoked in a LazyItemScope, it
 * fetches the library's FocusRequester from the shared map and builds the open-library and
 * open-item callbacks as small callable objects. It then passes these to LibraryHomeRow along with
 * the state's sort mode and filter.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class LibrarySectionItem(
    private val libraryFocus: MutableMap<String, FocusRequester>,
    private val section: EmbyLibrarySection,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation,
    private val onSelectLibrary: (EmbyLibrary) -> Unit,
    private val listState: LazyListState,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val firstBody: String,
    private val bodyFocus: FocusRequester?,
) {
    @Suppress("ComposableLambdaParameterNaming")
    @Composable
    operator fun LazyItemScope.invoke() {
        val libraryId = section.library.id
        // getOrPut keeps one FocusRequester per library id in the caller's map, so every
        // invocation for the same library gets the same title focus target.
        val libraryRequester = libraryFocus.getOrPut(libraryId) { FocusRequester() }
        // bodyEntry receives firstBody, bodyFocus and a key built from the library id, for example
        // "library:42" for id 42.
        LibraryHomeRow(
            section = section,
            sortMode = state.sortMode,
            filter = state.libraryFilter,
            onOpenLibrary = EmbyHomeLibraryOpener(
                watchNavigation = watchNavigation,
                onSelectLibrary = onSelectLibrary,
                listState = listState,
            ),
            onOpenItem = OpenDetailsReference(
                state = state,
                watchNavigation = watchNavigation,
                onOpenItem = onOpenItem,
                listState = listState,
            ),
            modifier = bodyEntry(Modifier, firstBody, bodyFocus, key = "library:${section.library.id}"),
            titleFocus = libraryRequester,
        )
    }
}

/*
 * Opens a library from the home screen. When watch navigation exists, it first stores the library
 * id and the list's first visible index and scroll offset there, then hands the library to
 * onSelectLibrary.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class EmbyHomeLibraryOpener(
    private val watchNavigation: TvWatchNavigation?,
    private val onSelectLibrary: (EmbyLibrary) -> Unit,
    private val listState: LazyListState,
) : (EmbyLibrary) -> Unit {
    override fun invoke(library: EmbyLibrary) {
        watchNavigation?.apply {
            returnLibraryId = library.id
            homeIndex = listState.firstVisibleItemIndex
            homeOffset = listState.firstVisibleItemScrollOffset
        }
        onSelectLibrary(library)
    }
}

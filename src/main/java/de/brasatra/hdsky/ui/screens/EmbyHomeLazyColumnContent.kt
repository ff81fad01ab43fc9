/*
 * Builds the items of the Emby home, library and search lazy column in a fixed order. A single top
 * item (hero, placeholder or library toolbar) comes first, then the home rows, search headers,
 * error and loading items, and the poster wall rows. An empty-state item is added only when there
 * are no wall rows. Invoking this object only registers items; the captured composables run later,
 * when the list lays them out. The shared focus requesters, listState and heroIndex go to several
 * items so they can move focus and scroll between rows.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.EmbyHeroArtwork
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation
import kotlinx.coroutines.CoroutineScope

internal class EmbyHomeLazyColumnContent(
    val heroEnabled: Boolean,
    val home: Boolean,
    val libraryPage: Boolean,
    val state: EmbyUiState,
    val recentItems: List<EmbyHistoryEntry>,
    val recentAddedItems: List<EmbyMediaItem>,
    val librarySections: List<EmbyLibrarySection>,
    val wallRows: List<List<EmbyMediaItem>>,
    val heroFocused: MutableState<Boolean>,
    val firstBody: String,
    val bodyFocus: FocusRequester,
    val heroItems: List<EmbyHeroArtwork>,
    val heroIndex: MutableIntState,
    val blend: () -> Float,
    val heroMaxHeight: Float,
    val watchNavigation: TvWatchNavigation,
    val onOpenItem: (EmbyMediaItem) -> Unit,
    val listState: LazyListState,
    val onSetSortMode: (EmbySortMode) -> Unit,
    val topFocus: FocusRequester,
    val wallItems: List<EmbyMediaItem>,
    val scrollScope: CoroutineScope,
    val gridFocus: FocusRequester,
    val onResumeItem: (EmbyMediaItem) -> Unit,
    val librarySettingsVisible: MutableState<Boolean>,
    val libraryFocus: MutableMap<String, FocusRequester>,
    val onSelectLibrary: (EmbyLibrary) -> Unit,
    val onClearSearch: () -> Unit,
    val columns: Int
) : Function1<LazyListScope, kotlin.Unit> {
  /**
   * Items appear in the order they are registered. Stable keys such as "home-top" let the list
   * keep scroll position and item state across recompositions.
   */
  override operator fun invoke(lazyListScope: LazyListScope) {
    // heroEnabled wins over home, and home wins over libraryPage. At most one top item is added,
    // and none when all three flags are false.
    if (heroEnabled) {
      lazyListScope.item("home-top", "hero") {
          HeroItemContent(
              heroFocused, firstBody, bodyFocus, heroItems, heroIndex,
      blend, heroMaxHeight.dp,
          state, watchNavigation, onOpenItem, listState
          )(this)
      }
    } else if (home) {
      // Uses the same key and content type as the hero, so the first slot keeps its identity when
      // the hero is switched on or off.
      lazyListScope.item(key="home-top", contentType="hero", content = { HomeTopPlaceholder() })
    } else if (libraryPage) {
      lazyListScope.item("library-title-sort", "toolbar") {
          with(LibraryHeaderItem(
              state, onSetSortMode, topFocus, bodyFocus, wallItems, scrollScope,
          listState, gridFocus
          )) { invoke() }
      }
    }
    // The recent, favorites, latest and libraries blocks appear only outside search mode and off
    // the library page. Each row is skipped when its list is empty.
    if (!state.searchMode && !libraryPage && !recentItems.isEmpty()) {
      lazyListScope.item("recent", "landscape-row") {
          HomeRecentRow(
              recentItems, firstBody,
          bodyFocus, onResumeItem, state, watchNavigation, onOpenItem,
          listState
          )
      }
    }
    if (!state.searchMode && !libraryPage && !state.favoriteItems.isEmpty()) {
      lazyListScope.item("favorites", "landscape-row") {
          EmbyHomeFavoritesItem(
              state, firstBody, bodyFocus,
          watchNavigation, onOpenItem, listState
          )(this)
      }
    }
    if (!state.searchMode && !libraryPage && !recentAddedItems.isEmpty()) {
      lazyListScope.item("latest", "poster-row") {
          EmbyHomeRecentItem(
              recentAddedItems, state, watchNavigation, onOpenItem, listState,
          firstBody, bodyFocus
          )(this)
      }
    }
    // The libraries header and the edit-layout entry are added even when librarySections is empty,
    // with one row per section between them.
    if (!state.searchMode && !libraryPage) {
      lazyListScope.item("libraries-header", "header") {
          EmbyHomeLibraryHeaderItem(
              state,
          librarySettingsVisible
          )(this)
      }
      for (section in librarySections) {
        // The key is built from the library id, so ids must be unique across sections; LazyColumn
        // requires distinct keys.
        lazyListScope.item("library-section-" + section.library.id, "poster-row") {
            with(LibrarySectionItem(
                libraryFocus, section, state, watchNavigation, onSelectLibrary,
          listState, onOpenItem, firstBody, bodyFocus
            )) { invoke() }
        }
      }
      lazyListScope.item("edit-layout", "header") {
          with(LibrarySettingsButtonItem(librarySettingsVisible)) { invoke() }
      }
    }
    if (state.searchMode) {
      // The search and status items below have no key and are identified by their position in the
      // list.
      lazyListScope.item(content = {
          with(SearchResultItem(
              state, onClearSearch
          )) { invoke() }
      })
    }
    // The home sections with their sort controls are shown only in search mode, and only when
    // there are any.
    if (state.searchMode && !state.homeSections.isEmpty()) {
      lazyListScope.item(content = {
          SortBarItem(
              state, onSetSortMode
          )(this)
      })
    }
    // Copying the value to a local lets it smart-cast to non-null. A property of another class
    // cannot be smart-cast inside the lambda.
    val error = state.error
    if (error != null) {
      lazyListScope.item(content = {
          MessageCard(
              error
          )(this)
      })
    }
    if (state.loading) {
      lazyListScope.item(content = { LoadingContent() })
    }
    // Each entry of wallRows becomes one item. PosterRowKey and WallRowContentType supply the key
    // and type for each row, and every row also receives the full wallRows, wallItems and columns.
    if (!wallRows.isEmpty()) {
      lazyListScope.itemsIndexed(
        items = wallRows,
        key = { _, row -> PosterRowKey(row) },
        contentType = { _, row -> WallRowContentType(row) }
      ) { index, _ ->
          with(EmbyHomeWallItemContent(
              wallRows, wallRows, firstBody,
          bodyFocus, columns, wallItems, gridFocus, state, watchNavigation, onOpenItem,
          listState
          )) { invoke(index) }
      }
      // With wall rows present, no empty-state item is added.
      return
    }
    // Example: on home with library sections loaded but an empty wall, nothing is added here. On
    // the library page or in search mode, an empty, non-loading result shows the empty state.
    if (!state.loading && (libraryPage || state.searchMode || state.librarySections.isEmpty())) {
      lazyListScope.item(content = {
          with(EmptyStateSurface(
              state
          )) { invoke() }
      })
    }
  }
}

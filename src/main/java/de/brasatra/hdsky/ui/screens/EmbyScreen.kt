/*
 * Renders a TV media-library screen whose visible page (login, item detail, search, or a library
 * folder) comes entirely from an EmbyUiState. The callback-based EmbyScreen derives a page key
 * from that state and wraps the page in TvSavedPage under that key. It supplies a fresh body focus
 * requester and an artwork flag through composition locals, and overlays a return pill while
 * searching. The view-model overload picks a multi-entry wrapper only at the top level. Otherwise
 * it uses TvSingleEmbyScreen, which turns view-model methods into the callbacks, brackets
 * composition with watchVisible calls, and adds the install and pending-action panels.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPerson
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.tv.LocalTvPageBodyFocus
import de.brasatra.hdsky.ui.tv.TvReturnPill
import de.brasatra.hdsky.ui.tv.TvSavedPage

/**
 * Stateless entry point: every user action is forwarded through the callbacks, and nothing here
 * changes state itself.
 */
@Composable
fun EmbyScreen(
    state: EmbyUiState,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    onSelectLibrary: (EmbyLibrary) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onSelectVersion: (EmbyMediaItem) -> Unit,
    onResumeItem: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onTogglePlayed: (EmbyMediaItem) -> Unit,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onSearchActor: (EmbyPerson) -> Unit,
    onClearSearch: () -> Unit,
    onSetSortMode: (EmbySortMode) -> Unit,
    onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    onSetLibraryVisibility: (String, Boolean) -> Unit,
    onMoveLibraryUp: (String) -> Unit,
    onMoveLibraryDown: (String) -> Unit,
    onResetLibrarySettings: () -> Unit,
    onSelectSeason: (String) -> Unit,
    onSelectDetailVersion: (String) -> Unit = {},
    onAddRoute: (String, String) -> Unit,
    onEditRoute: (String, String, String) -> Unit,
    onSelectRoute: (String) -> Unit,
    onRemoveRoute: (String) -> Unit,
    onTestRoutes: () -> Unit,
    onBackupCloud: () -> Unit,
    onDownloadCloud: () -> Unit
) {
    // The login check comes first, so detail and search keys only appear once logged in, and a
    // detail item wins over search mode. A library page's key includes the breadcrumb id list; for
    // library "abc" with breadcrumbs x and y it reads "emby-library:abc:[x, y]". Navigating deeper
    // therefore gives a new key.
    val pageKey = when {
        !state.loggedIn -> "emby-login"
        state.detailItem != null -> "emby-detail:${state.detailItem.id}"
        state.searchMode -> "emby-search"
        else -> "emby-library:${state.selectedLibraryId}:${state.breadcrumbs.map { it.id }}"
    }
    // Keyed on pageKey, so each distinct page gets its own FocusRequester rather than reusing the
    // previous page's.
    val bodyFocusRequester = remember(pageKey) { FocusRequester() }
    // Artwork is allowed only when rememberWatchArtworkAllowed() is true, no playback URL is set
    // and playback is not loading. Any active or starting playback turns it off.
    CompositionLocalProvider(
        LocalWatchArtworkAllowed provides (
            rememberWatchArtworkAllowed() &&
                state.playbackUrl == null &&
                !state.loadingPlayback
            ),
        LocalTvPageBodyFocus provides bodyFocusRequester
    ) {
        // The return pill appears only in search mode, while logged in and with no detail item
        // open.
        val showTvReturn = state.loggedIn && state.searchMode && state.detailItem == null
        Box(modifier = Modifier.fillMaxSize()) {
            // The 52dp top padding reserves room for the pill, which is drawn over this box in the
            // same parent.
            Box(modifier = Modifier.padding(top = if (showTvReturn) 52.dp else 0.dp)) {
                // The page content is wrapped per pageKey, so a key change means a different saved
                // page.
                TvSavedPage(pageKey) {
                    EmbyScreenPage(
                        state = state,
                        onServerUrlChange = onServerUrlChange,
                        onUsernameChange = onUsernameChange,
                        onPasswordChange = onPasswordChange,
                        onLogin = onLogin,
                        onOpenItem = onOpenItem,
                        onSelectVersion = onSelectVersion,
                        onToggleFavorite = onToggleFavorite,
                        onTogglePlayed = onTogglePlayed,
                        onGoBack = onGoBack,
                        onRefresh = onRefresh,
                        onSelectSeason = onSelectSeason,
                        onSelectDetailVersion = onSelectDetailVersion,
                        onSearchActor = onSearchActor,
                        onSelectLibrary = onSelectLibrary,
                        onResumeItem = onResumeItem,
                        onSearchQueryChange = onSearchQueryChange,
                        onSearch = onSearch,
                        onClearSearch = onClearSearch,
                        onSetSortMode = onSetSortMode,
                        onSetLibraryFilter = onSetLibraryFilter,
                        onSetLibraryVisibility = onSetLibraryVisibility,
                        onMoveLibraryUp = onMoveLibraryUp,
                        onMoveLibraryDown = onMoveLibraryDown,
                        onResetLibrarySettings = onResetLibrarySettings,
                        onAddRoute = onAddRoute,
                        onEditRoute = onEditRoute,
                        onSelectRoute = onSelectRoute,
                        onRemoveRoute = onRemoveRoute,
                        onTestRoutes = onTestRoutes,
                        onBackupCloud = onBackupCloud,
                        onDownloadCloud = onDownloadCloud
                    )
                }
            }
            // The pill box intercepts key events before its children, through a handler remembered
            // against this scope and the body focus requester.
            if (showTvReturn) {
                // The PreviewKeyHandler is rebuilt only when the box scope or the focus requester
                // changes. The requester changes with pageKey.
                Box(
                    modifier = Modifier
                        .padding(8.dp)
                        .onPreviewKeyEvent(remember(this, bodyFocusRequester) { PreviewKeyHandler(this, bodyFocusRequester) })
                ) {
                    // The label is the selected library name when a detail item is set and that
                    // name is not blank; otherwise it is "影视库". Clicking goes back through
                    // onGoBack.
                    TvReturnPill(
                        label = state.detailItem?.let {
                            state.selectedLibraryName.takeIf { name -> name.isNotBlank() }
                        } ?: "影视库",
                        onClick = onGoBack
                    )
                }
            }
        }
    }
}

/**
 * Convenience overload that binds the screen to an EmbyViewModel. An ownerUid of zero or less, the
 * default, always gives the single-server screen.
 */
@Composable
fun EmbyScreen(
    state: EmbyUiState,
    viewModel: EmbyViewModel,
    ownerUid: Long = 0L
) {
    // The multi-entry wrapper is used only at the top level: positive owner id, no detail item, no
    // breadcrumbs and no search. The single screen is passed as its content.
    if (ownerUid > 0L &&
        state.detailItem == null &&
        state.breadcrumbs.isEmpty() &&
        !state.searchMode) {
        TvMultiEmbyEntry(ownerUid, state, viewModel) {
            TvSingleEmbyScreen(state, viewModel)
        }
    } else {
        TvSingleEmbyScreen(state, viewModel)
    }
}

@Composable
private fun TvSingleEmbyScreen(
    state: EmbyUiState,
    viewModel: EmbyViewModel
) {
    // Keyed on viewModel, login state and user name, so logging in or switching user disposes the
    // old effect and calls watchVisible(true) again. The disposal handle comes from
    // WatchVisibleOnDispose.
    DisposableEffect(viewModel, state.loggedIn, state.userName) {
        viewModel.watchVisible(true)
        WatchVisibleOnDispose(viewModel)
    }
    // The state copy injects the episode-paging, playback and resume functions as view-model
    // references, so the page can call them from state. onSearch calls search() with no argument,
    // while onSearchActor passes the chosen person.
    EmbyScreen(
        state = state.copy(
            selectEpisodePage = viewModel::selectEpisodePage,
            loadMoreEpisodes = viewModel::loadMoreEpisodes,
            playFromStart = viewModel::playFromStart,
            resumeItem = viewModel::resumeItem,
            removeResume = viewModel::removeResume
        ),
        onServerUrlChange = viewModel::setServerUrl,
        onUsernameChange = viewModel::setUsername,
        onPasswordChange = viewModel::setPassword,
        onLogin = viewModel::login,
        onSelectLibrary = viewModel::selectLibrary,
        onOpenItem = viewModel::openItem,
        onSelectVersion = viewModel::playVersion,
        onResumeItem = viewModel::resumeItem,
        onToggleFavorite = viewModel::toggleFavorite,
        onTogglePlayed = viewModel::togglePlayed,
        onGoBack = viewModel::goBack,
        onRefresh = viewModel::refresh,
        onSearchQueryChange = viewModel::setSearchQuery,
        onSearch = { viewModel.search() },
        onSearchActor = { viewModel.search(it) },
        onClearSearch = viewModel::clearSearch,
        onSetSortMode = viewModel::setSortMode,
        onSetLibraryFilter = viewModel::setLibraryFilter,
        onSetLibraryVisibility = viewModel::setLibraryVisibility,
        onMoveLibraryUp = viewModel::moveLibraryUp,
        onMoveLibraryDown = viewModel::moveLibraryDown,
        onResetLibrarySettings = viewModel::resetLibrarySettings,
        onSelectSeason = viewModel::selectSeason,
        onSelectDetailVersion = viewModel::selectDetailVersion,
        onAddRoute = viewModel::addRoute,
        onEditRoute = viewModel::editRoute,
        onSelectRoute = viewModel::selectRoute,
        onRemoveRoute = viewModel::removeRoute,
        onTestRoutes = viewModel::testRoutes,
        onBackupCloud = { viewModel.backupCloud() },
        onDownloadCloud = { viewModel.downloadCloud() }
    )
    // Both panels are drawn after the screen, each driven only by its own state field.
    TvDirectoryInstallPanel(ui = state.directoryInstall)
    TvPendingPersonalPanel(actions = state.pendingPersonalActions)
}

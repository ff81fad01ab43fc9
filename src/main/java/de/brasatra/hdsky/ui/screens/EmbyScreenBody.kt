/*
 * Picks which Emby screen one Compose page shows, based on the current UI state, and hands each
 * screen its callbacks. EmbyScreenPage takes the state and all callbacks, packs them into a
 * private EmbyScreenBody, and calls it at once. The body keeps no state of its own. It passes each
 * callback on unchanged to the screen that uses it. Sign-in comes first, then details, then home,
 * so a state that has a detail item but no login still shows sign-in. Each screen gets only the
 * callbacks it needs, and onOpenItem, onGoBack and onRefresh go to both the details and home
 * screens.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPerson
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState

/**
 * The constructor parameters must stay in the same order as the positional call in EmbyScreenPage.
 * Many of them share a type, (String) -> Unit or () -> Unit, so swapping two of them still
 * compiles but links the wrong action to a control.
 */
private class EmbyScreenBody(
    private val state: EmbyUiState,
    private val onServerUrlChange: (String) -> Unit,
    private val onUsernameChange: (String) -> Unit,
    private val onPasswordChange: (String) -> Unit,
    private val onLogin: () -> Unit,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val onSelectVersion: (EmbyMediaItem) -> Unit,
    private val onToggleFavorite: (EmbyMediaItem) -> Unit,
    private val onTogglePlayed: (EmbyMediaItem) -> Unit,
    private val onGoBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onSelectSeason: (String) -> Unit,
    private val onSelectDetailVersion: (String) -> Unit,
    private val onSearchActor: (EmbyPerson) -> Unit,
    private val onSelectLibrary: (EmbyLibrary) -> Unit,
    private val onResumeItem: (EmbyMediaItem) -> Unit,
    private val onSearchQueryChange: (String) -> Unit,
    private val onSearch: () -> Unit,
    private val onClearSearch: () -> Unit,
    private val onSetSortMode: (EmbySortMode) -> Unit,
    private val onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    private val onSetLibraryVisibility: (String, Boolean) -> Unit,
    private val onMoveLibraryUp: (String) -> Unit,
    private val onMoveLibraryDown: (String) -> Unit,
    private val onResetLibrarySettings: () -> Unit,
    private val onAddRoute: (String, String) -> Unit,
    private val onEditRoute: (String, String, String) -> Unit,
    private val onSelectRoute: (String) -> Unit,
    private val onRemoveRoute: (String) -> Unit,
    private val onTestRoutes: () -> Unit,
    private val onBackupCloud: () -> Unit,
    private val onDownloadCloud: () -> Unit,
) {
    // As an operator, invoke lets the instance be called like a function. EmbyScreenPage builds a
    // new instance on each recomposition and calls it right away, so the branch is chosen again
    // from the latest state every time.
    @Composable
    operator fun invoke() {
        // The first matching branch wins, so the order of the branches sets the priority between
        // the screens.
        when {
            // Any state with loggedIn false ends here, whether or not detailItem is set. The login
            // screen gets a fixed title and message, plus the three field callbacks and onLogin.
            !state.loggedIn -> EmbyLoginScreen(
                title = "连接 Emby",
                message = "登录后浏览媒体库并播放",
                state = state,
                onServerUrlChange = onServerUrlChange,
                onUsernameChange = onUsernameChange,
                onPasswordChange = onPasswordChange,
                onLogin = onLogin,
            )
            // This branch is reached only when logged in. Any non-null detailItem shows details.
            // When detailItem is null, the state falls through to the home screen with its
            // library, search, sort, route and cloud-backup callbacks.
            state.detailItem != null -> EmbyDetailsScreen(
                state = state,
                onOpenItem = onOpenItem,
                onSelectVersion = onSelectVersion,
                onToggleFavorite = onToggleFavorite,
                onTogglePlayed = onTogglePlayed,
                onGoBack = onGoBack,
                onRefresh = onRefresh,
                onSelectSeason = onSelectSeason,
                onSelectDetailVersion = onSelectDetailVersion,
                onSearchActor = onSearchActor,
            )
            else -> EmbyHomeScreen(
                state = state,
                onSelectLibrary = onSelectLibrary,
                onOpenItem = onOpenItem,
                onResumeItem = onResumeItem,
                onGoBack = onGoBack,
                onRefresh = onRefresh,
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
                onDownloadCloud = onDownloadCloud,
            )
        }
    }
}

/** One page of the video client: sign-in, details or home, by the state. */
@Composable
fun EmbyScreenPage(
    state: EmbyUiState,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
    onSelectVersion: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onTogglePlayed: (EmbyMediaItem) -> Unit,
    onGoBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectSeason: (String) -> Unit,
    onSelectDetailVersion: (String) -> Unit,
    onSearchActor: (EmbyPerson) -> Unit,
    onSelectLibrary: (EmbyLibrary) -> Unit,
    onResumeItem: (EmbyMediaItem) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClearSearch: () -> Unit,
    onSetSortMode: (EmbySortMode) -> Unit,
    onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    onSetLibraryVisibility: (String, Boolean) -> Unit,
    onMoveLibraryUp: (String) -> Unit,
    onMoveLibraryDown: (String) -> Unit,
    onResetLibrarySettings: () -> Unit,
    onAddRoute: (String, String) -> Unit,
    onEditRoute: (String, String, String) -> Unit,
    onSelectRoute: (String) -> Unit,
    onRemoveRoute: (String) -> Unit,
    onTestRoutes: () -> Unit,
    onBackupCloud: () -> Unit,
    onDownloadCloud: () -> Unit,
) {
    // Passes every argument by position in declaration order, then the trailing () calls the
    // composable invoke of the new body.
    EmbyScreenBody(state, onServerUrlChange, onUsernameChange, onPasswordChange, onLogin, onOpenItem, onSelectVersion, onToggleFavorite, onTogglePlayed, onGoBack, onRefresh, onSelectSeason, onSelectDetailVersion, onSearchActor, onSelectLibrary, onResumeItem, onSearchQueryChange, onSearch, onClearSearch, onSetSortMode, onSetLibraryFilter, onSetLibraryVisibility, onMoveLibraryUp, onMoveLibraryDown, onResetLibrarySettings, onAddRoute, onEditRoute, onSelectRoute, onRemoveRoute, onTestRoutes, onBackupCloud, onDownloadCloud)()
}

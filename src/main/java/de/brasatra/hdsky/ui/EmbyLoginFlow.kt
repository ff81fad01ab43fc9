package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState

import kotlinx.coroutines.flow.update

// Complete Emby login flow: authenticate, persist session, apply cached media, load libraries, and backup to cloud.
suspend fun EmbyViewModel.loginWithState(current: EmbyUiState) {
    // Captured before the state update clears passwordInput, because the cloud backup at the end
    // still needs it.
    val password = current.passwordInput
    val emby = api.authenticate(current.serverUrlInput, current.usernameInput, password)
    session = emby

    persistSession(emby)
    sessionStore.clearRestoreSuppression()
    val routes = routeStore.upsert(current.routes, "主线路", emby.serverUrl)
    // Drops all media from any earlier login. activeRouteId is empty when no route matches the
    // server URL.
    _state.update {
        it.copy(
            passwordInput = "",
            loggedIn = true,
            userName = emby.userName,
            routes = routes,
            activeRouteId = routes.firstOrNull { route -> route.url == emby.serverUrl }?.id.orEmpty(),
            libraries = emptyList(),
            items = emptyList(),
            breadcrumbs = emptyList(),
            recentItems = emptyList(),
            librarySections = emptyList(),
            favoriteItems = emptyList(),
            homeSections = emptyList(),
            detailSeasons = emptyList(),
            playbackSeasons = emptyList(),
            selectedItem = null,
            playbackSource = null,
            resumePositionMs = 0L
        )
    }
    applyCachedMedia(emby)
    loadLibraries(emby)
    _state.update { it.copy(loading = false, message = "Emby 登录成功") }
    // Runs only if every earlier step returned without throwing.
    cloudSupport.backup(password = password)
}

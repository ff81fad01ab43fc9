/*
 * Switches the Emby server a session points at to one of the routes listed in the UI state. It
 * does this either live during playback or as a plain selection that reloads content.
 * switchPlayingRoute checks the route, session and selected item up front. It then tests the route
 * and prepares a playback source in a coroutine, and commits the new session, state and source
 * only if the same item is still selected. selectRoute swaps the session at once, clears cached
 * content and passes the new session to the caller's refresh callback. Both methods read the
 * session through sessionProvider and write it through setSession and persistSession.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyRouteTester
import de.brasatra.hdsky.data.isAllowedEmbyServerUrl
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class EmbyRouteActions(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<EmbyUiState>,
    private val playbackManager: EmbyPlaybackManager,
    private val sessionProvider: () -> EmbySession?,
    private val setSession: (EmbySession?) -> Unit,
    private val persistSession: (EmbySession?) -> Unit,
    private val showError: (String?) -> Unit
) {
    /**
     * onComplete is called once on each path. It gets false for a missing route, session or item,
     * a disallowed URL, a changed selection or an exception, and true when the route is already
     * active or after the commit.
     */
    fun switchPlayingRoute(
        routeId: String,
        positionMs: Long,
        wasPlaying: Boolean,
        onComplete: (Boolean) -> Unit
    ) {
        val route = state.value.routes.firstOrNull { it.id == routeId }
        if (route == null) {
            onComplete(false)
            return
        }
        val session = sessionProvider()
        if (session == null) {
            onComplete(false)
            return
        }
        val item = state.value.selectedItem
        if (item == null) {
            onComplete(false)
            return
        }
        if (!isAllowedEmbyServerUrl(route.url)) {
            showError("仅支持 alpha-media.example 和 beta-stream.example 域名及其子域名")
            onComplete(false)
            return
        }
        // Being on this route id with the session already on its URL counts as success without
        // touching playback.
        if (route.id == state.value.activeRouteId && session.serverUrl == route.url) {
            onComplete(true)
            return
        }
        scope.launch {
            // The progress text is placed in the error field while loading; every later branch
            // resets it to null.
            state.update {
                it.copy(
                    loading = true,
                    error = "正在连接${route.name}…"
                )
            }
            try {
                // Only the copy carries the new URL, so a failure before setSession leaves the
                // current session as it was.
                val routeSession = session.copy(serverUrl = route.url)
                val routeTestResult = EmbyRouteTester().test(routeSession, route)
                // The source is only prepared here; commitRouteSource applies it after the
                // selection check passes.
                val source = playbackManager.prepareRouteSource(
                    routeSession = routeSession,
                    item = item,
                    latencyMs = routeTestResult.latencyMs
                )
                // The selection changed while the route was being prepared.
                if (state.value.selectedItem?.id != item.id) {
                    state.update{it.copy(
                        loading = false,
                        error = null
                    )}
                    onComplete(false)
                    return@launch
                }
                setSession(routeSession)
                persistSession(routeSession)
                state.update {
                    it.copy(
                        serverUrlInput = route.url,
                        activeRouteId = route.id,
                        loading = false,
                        error = null
                    )
                }
                // paused is the inverse of wasPlaying, so a paused player stays paused on the new
                // route (wasPlaying=false gives paused=true).
                playbackManager.commitRouteSource(
                    source = source,
                    positionMs = positionMs,
                    paused = !wasPlaying
                )
                onComplete(true)
            } catch (error: Exception) {
                state.update{it.copy(
                    loading = false,
                    error = null
                )}
                // The exception message is shown if present, otherwise a fixed fallback text.
                showError(error.message ?: "线路切换失败")
                onComplete(false)
            }
        }
    }

    fun selectRoute(routeId: String, refresh: (EmbySession) -> Unit) {
        // An unknown route id is ignored silently, whereas a missing session shows an error.
        val route = state.value.routes.firstOrNull { it.id == routeId } ?: return
        if (!isAllowedEmbyServerUrl(route.url)) {
            showError("仅支持 alpha-media.example 和 beta-stream.example 域名及其子域名")
            return
        }
        val session = sessionProvider() ?: run {
            showError("请先登录 Emby")
            return
        }
        // If the session already uses this URL, nothing changes and refresh is not called.
        if (session.serverUrl != route.url) {
            val switchedSession = session.copy(serverUrl = route.url)
            setSession(switchedSession)
            persistSession(switchedSession)
            // Content from the previous server is cleared before reloading.
            state.update {
                it.copy(
                    serverUrlInput = route.url,
                    activeRouteId = route.id,
                    libraries = emptyList(),
                    items = emptyList(),
                    librarySections = emptyList(),
                    recentItems = emptyList(),
                    detailSeasons = emptyList(),
                    playbackSeasons = emptyList(),
                    homeSections = emptyList(),
                    favoriteItems = emptyList(),
                    selectedLibraryId = "",
                    selectedSeasonId = "",
                    selectedEpisodeId = null,
                    loading = true,
                    message = "已切换至${route.name}，正在刷新媒体库"
                )
            }
            refresh(switchedSession)
        }
    }
}

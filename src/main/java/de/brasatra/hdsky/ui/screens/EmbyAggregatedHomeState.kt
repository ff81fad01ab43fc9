/*
 * Restores the saved Emby session from private preferences, builds an aggregation cache for it,
 * and exposes the aggregated home as Compose state. The session is read again when the route,
 * server input, user name or login flag change. The cache is rebuilt only when the server URL or
 * user id change.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.data.EmbyAggregatedHome
import de.brasatra.hdsky.data.EmbyAggregationCache
import de.brasatra.hdsky.data.EmbySessionStore
import de.brasatra.hdsky.model.EmbyUiState

@Composable
fun rememberAggregatedHome(state: EmbyUiState): EmbyAggregatedHome {
    val context = LocalContext.current.applicationContext
    val session = remember(
        state.activeRouteId,
        state.serverUrlInput,
        state.userName,
        state.loggedIn,
    ) {
        EmbySessionStore(
            context.getSharedPreferences("emby_preferences", android.content.Context.MODE_PRIVATE)
        ).restoreSession()
    }
    val cache = remember(session?.serverUrl, session?.userId) {
        EmbyAggregationCache(context, session)
    }
    // Start from the cached result, then replace it once resolved.
    val home = remember(cache) {
        mutableStateOf(
            cache.peek(state.librarySections, state.libraryFilter) ?: EmbyAggregatedHome(),
        )
    }
    // Changing any key cancels a resolve that is still running and starts a new one.
    LaunchedEffect(cache, state.librarySections, state.libraryFilter) {
        home.value = cache.resolve(state.librarySections, state.libraryFilter)
    }
    return home.value
}

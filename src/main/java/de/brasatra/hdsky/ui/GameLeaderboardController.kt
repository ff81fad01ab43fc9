/*
 * Fetches leaderboards from PortalApi in a coroutine on the given scope and exposes loading,
 * result and error as a StateFlow; refresh runs at most one fetch at a time, and reset cancels it
 * and restores the defaults.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameLeaderboardSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameLeaderboardController(
    private val api: PortalApi,
    private val scope: CoroutineScope
) {
    private val _state = MutableStateFlow(GameLeaderboardUiState())
    val state: StateFlow<GameLeaderboardUiState> = _state.asStateFlow()

    private var refreshJob: Job? = null

    fun refresh() {
        // Calls made while a fetch is still active are ignored, so no parallel requests start.
        if (refreshJob?.isActive == true) return
        refreshJob = scope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // A cancellation from reset is rethrown rather than shown as an error; other failures
            // keep the old snapshot and show the exception message or a fixed fallback text.
            runCatching {
                api.leaderboards()
            }.fold(
                onSuccess = { snapshot: GameLeaderboardSnapshot ->
                    _state.value = GameLeaderboardUiState(loading = false, snapshot = snapshot, error = null)
                },
                onFailure = { throwable ->
                    if (throwable is CancellationException) throw throwable
                    val message = throwable.message ?: "排行榜同步失败"
                    _state.update { it.copy(loading = false, error = message) }
                }
            )
        }
    }

    fun reset() {
        refreshJob?.cancel()
        refreshJob = null
        _state.value = GameLeaderboardUiState()
    }
}

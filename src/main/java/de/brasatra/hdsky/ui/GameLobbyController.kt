/*
 * Loads snapshots for three table games in parallel from PortalApi and publishes the outcome as
 * GameLobbyUiState through a read-only StateFlow. refresh runs one job on the injected scope and
 * ignores calls while that job is active. Each fetch is wrapped in a Result, so one failing game
 * does not stop the others. reset cancels that job and restores the empty default state.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameLobbyController(
    private val api: PortalApi,
    private val scope: CoroutineScope
) {
    private val _state = MutableStateFlow(GameLobbyUiState())
    val state: StateFlow<GameLobbyUiState> = _state.asStateFlow()

    private var refreshJob: Job? = null

    fun refresh() {
        if (refreshJob?.isActive == true) {
            return
        }
        refreshJob = scope.launch {
            // Previous games stay visible while loading, because only the flag and error change
            // here.
            _state.update { it.copy(loading = true, error = null) }
            try {
                val results = coroutineScope {
                    TABLE_GAMES.map { kind ->
                        async { kind to load(kind) }
                    }.awaitAll()
                }
                val snapshots = results.mapNotNull { (kind, result) ->
                    result.getOrNull()?.let { kind to it }
                }.toMap()
                val firstError = results.mapNotNull { (_, result) -> result.exceptionOrNull()?.message }.firstOrNull()
                _state.value = GameLobbyUiState(
                    loading = false,
                    games = snapshots,
                    error = if (snapshots.isEmpty()) firstError else null
                )
            } catch (cancellation: CancellationException) {
                // Rethrown so that a cancelled refresh, for example one cancelled by reset, writes
                // no state afterwards.
                throw cancellation
            } catch (throwable: Throwable) {
                // The fallback text is used when the exception carries no message.
                _state.update { it.copy(loading = false, error = throwable.message ?: "游戏大厅同步失败") }
            }
        }
    }

    fun reset() {
        refreshJob?.cancel()
        refreshJob = null
        _state.value = GameLobbyUiState()
    }

    // Wraps the fetch in a Result, but lets cancellation propagate.
    private suspend fun load(kind: GameKind): Result<GameSnapshot> =
        try {
            Result.success(api.game(kind))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }

    private companion object {
        val TABLE_GAMES = listOf(
            GameKind.ZHAJINHUA,
            GameKind.SHOWHAND,
            GameKind.TENHALF
        )
    }
}

/*
 * Restores the mini app's game: it loads snapshots for four games concurrently, picks the one the
 * user takes part in, saves and selects it, and copies that game's snapshot into the shared UI
 * state. A new prepare call cancels the previous job, so a still-waiting earlier load is
 * abandoned. applyGame skips its update unless the state's selectedGame equals the chosen kind,
 * which is why it runs after selectGame.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.PortalUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MiniAppRestoreController(
    private val context: Context,
    private val api: PortalApi,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<PortalUiState>,
    private val selectGame: (GameKind) -> Unit
) {
    /**
     * Holds the running prepare coroutine so the next call can cancel it.
     */
    private var prepareJob: Job? = null

    fun prepare(preferred: GameKind, onResolved: (GameKind?) -> Unit = {}) {
        prepareJob?.cancel()
        prepareJob = scope.launch {
            // Signed-out users get null at once, without any network request.
            if (!state.value.authenticated) {
                onResolved(null)
                return@launch
            }
            val snapshots = loadParticipationSnapshots()
            val active = chooseActiveMiniGame(
                preferred = preferred,
                zhajinhua = snapshots.zhajinhua,
                tenhalf = snapshots.tenhalf,
                horse = snapshots.horse,
                showhand = snapshots.showhand
            )
            // With nothing joined, the preferred kind is still saved and selected, but onResolved
            // gets null. For example, preferred TENHALF with no joins selects TENHALF and reports
            // null.
            val selected = active ?: preferred
            saveMiniAppGame(context, selected)
            selectGame(selected)
            // Horse data goes into state.horse without the selectedGame check; card games go
            // through applyGame; a null snapshot leaves state untouched.
            when (selected) {
                GameKind.ZHAJINHUA -> snapshots.zhajinhua?.let { applyGame(selected, it) }
                GameKind.SHOWHAND -> snapshots.showhand?.let { applyGame(selected, it) }
                GameKind.TENHALF -> snapshots.tenhalf?.let { applyGame(selected, it) }
                GameKind.HORSE -> snapshots.horse?.let { horse ->
                    state.update { it.copy(horse = horse) }
                }
                else -> Unit
            }
            onResolved(active)
        }
    }

    // Loads all snapshots in parallel; a failed request yields null for that game.
    private suspend fun loadParticipationSnapshots(): MiniAppSnapshots = coroutineScope {
        // runCatching inside each async keeps one failing request from cancelling its sibling
        // loads, and coroutineScope returns only once all four have finished.
        val zhajinhua = async { runCatching { api.game(GameKind.ZHAJINHUA) }.getOrNull() }
        val showhand = async { runCatching { api.game(GameKind.SHOWHAND) }.getOrNull() }
        val tenhalf = async { runCatching { api.game(GameKind.TENHALF) }.getOrNull() }
        val horse = async { runCatching { api.horse() }.getOrNull() }
        MiniAppSnapshots(
            zhajinhua = zhajinhua.await(),
            showhand = showhand.await(),
            tenhalf = tenhalf.await(),
            horse = horse.await()
        )
    }

    /**
     * The check and copy run inside state.update, whose compare-and-set loop may rerun the lambda
     * if another writer changes state meanwhile.
     */
    private fun applyGame(kind: GameKind, game: GameSnapshot) {
        state.update { st ->
            if (st.selectedGame != kind) return@update st
            // Prefer the selected table, fall back to the round id, else 0.
            val tableId = game.selectedTableId.takeIf { it > 0L }
                ?: game.roundId.takeIf { it > 0L }
                ?: 0L
            // For example, selectedTableId 0 and roundId 42 give selectedRoundId 42.
            st.copy(
                selectedRoundId = tableId,
                game = game
            )
        }
    }
}

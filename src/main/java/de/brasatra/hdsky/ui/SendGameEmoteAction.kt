/*
 * Sends an emote for a game round and writes the returned snapshot into the view model's state
 * flow. The API call runs under the view model's game request mutex. After it returns, the state
 * update stores the resolved round id and the snapshot, and sets showGameEmotes to false.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameSnapshot
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal class SendGameEmoteAction(
    private val roundId: Long,
    private val model: PortalViewModel,
    private val key: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A non-positive round id falls back to the currently selected round.
        val requestedRoundId = roundId.takeIf { it > 0L } ?: model._state.value.selectedRoundId
        // Holding gameRequestMutex keeps this request from overlapping any other code that locks
        // the same mutex.
        val snapshot: GameSnapshot = model.gameRequestMutex.withLock {
            model.api.sendZhajinhuaEmote(key, requestedRoundId)
        }
        // A positive table id wins, then a positive round id, then the requested id; for example,
        // table 0 and round 7 give 7.
        val selectedRoundId = snapshot.selectedTableId.takeIf { it > 0L }
            ?: snapshot.roundId.takeIf { it > 0L }
            ?: requestedRoundId
        model._state.update {
            it.copy(
                selectedRoundId = selectedRoundId,
                game = snapshot,
                showGameEmotes = false,
            )
        }
    }
}

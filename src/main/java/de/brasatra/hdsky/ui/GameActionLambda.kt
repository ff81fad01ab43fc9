/*
 * Runs one player action in a mini game and then updates the UI state to match. The action is sent
 * to the API while holding the model's shared gameRequestMutex, and the round to display is worked
 * out from the response. For a join in ZHAJINHUA or SHOWHAND, the game is read again to confirm
 * the player is seated; for the other actions in those two kinds, the target round is read again.
 * After that the state is updated, a voice prompt plays, any pending completion runs and the
 * wallet is refreshed, in that order.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.model.GameKind
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal class GameActionLambda(
    private val kind: GameKind,
    private val action: String,
    private val amount: Long,
    private val roundId: Long,
    private val model: PortalViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Only ZHAJINHUA and SHOWHAND send a round id. A roundId of 0 or less falls back to the
        // currently selected round, and every other kind sends 0.
        val preferredRoundId = if (kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND) {
            roundId.takeIf { it > 0 } ?: model._state.value.selectedRoundId
        } else {
            0L
        }
        var next = model.gameRequestMutex.withLock {
            model.api.gameAction(kind, action, amount, preferredRoundId)
        }
        // Table-based kinds prefer the response's table id, then its round id, then the requested
        // or selected round if the game is active. For example, table 0 and round 42 give 42. If
        // the game is inactive and both ids are 0, the result is 0.
        val targetRoundId = when {
            kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND || kind == GameKind.TENHALF -> {
                next.selectedTableId.takeIf { it > 0L }
                    ?: next.roundId.takeIf { it > 0L }
                    ?: if (next.active) roundId.takeIf { it > 0L } ?: model._state.value.selectedRoundId else 0L
            }
            else -> model._state.value.selectedRoundId
        }
        // If the re-read shows the join did not succeed, a 409 PortalApiException is thrown. That
        // skips the state update, voice prompt, completion and wallet refresh.
        if ((kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND) && action == "join") {
            val joined = model.gameRequestMutex.withLock { model.api.game(kind, preferredRoundId) }
            if (!joined.selfJoined) {
                val message = next.actionMessage.ifBlank { "报名未成功，请检查银元余额或牌局状态" }
                throw PortalApiException(message, 409)
            }
            next = joined
        } else if ((kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND) && targetRoundId > 0L) {
            next = model.gameRequestMutex.withLock { model.api.game(kind, targetRoundId) }
        }
        val shouldAnimate = shouldAnimateGameAction(kind, action)
        model._state.update {
            // The result is dropped if the user switched games in the meantime, but the steps
            // after this still run.
            if (it.selectedGame != kind) return@update it
            it.copy(
                selectedRoundId = targetRoundId,
                game = next,
                gameAnimationToken = if (shouldAnimate) it.gameAnimationToken + 1 else it.gameAnimationToken,
                gameAnimationRevision = if (shouldAnimate) next.revision else "",
                gameAnimationKind = if (shouldAnimate) kind else null,
            )
        }
        GameVoicePrompts.play(model.getApplication(), gameVoiceKey(kind, action))
        // The pending completion is reported as successful once and then cleared, so it cannot
        // fire twice.
        model.gameActionCompletion?.let { completion ->
            completion(true)
            model.gameActionCompletion = null
        }
        model.refreshWallet()
    }
}

/*
 * Callback that passes a game kind and a round number straight to GameChatController.openRoom,
 * with no validation of the round.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

private class OpenChatRoom(
    private val controller: GameChatController,
) : (GameKind, Long) -> Unit {
    override fun invoke(kind: GameKind, round: Long) {
        controller.openRoom(kind, round)
    }
}

/*
 * DisposableEffect cleanup that reports the game chat as inactive when the effect leaves
 * composition or restarts.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class GamesScreen8GameChatDispose(
    private val onGameChatActive: (Boolean) -> Unit
) : DisposableEffectResult {

    override fun dispose() {
        onGameChatActive(false)
    }
}

/*
 * Saves the chosen game first, then hands it to the caller's callback, so the stored game matches
 * the selection.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.model.GameKind

internal class GameSelector(
    private val context: Context,
    private val onSelectGame: (GameKind) -> Unit
) : (GameKind) -> Unit {
    override fun invoke(game: GameKind) {
        saveMiniAppGame(context, game)
        onSelectGame(game)
    }
}

/*
 * Game-pick callback that saves the chosen game so loadMiniAppGame returns it, then forwards it to
 * onSelectGame.
 */
package de.brasatra.hdsky.ui

import android.content.Context

import de.brasatra.hdsky.model.GameKind

private class MiniAppGamePickedLambda(private val context: Context, private val onSelectGame: (GameKind) -> Unit) : (GameKind) -> Unit {
    override fun invoke(target: GameKind) {
        saveMiniAppGame(context, target)
        onSelectGame(target)
    }
}

/*
 * For a non-null game, switches the tab to GAMES and saves that section; null leaves both tab and
 * preferences unchanged, and the game itself is never saved.
 */
package de.brasatra.hdsky.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.GameKind

private class MiniAppGameSelectedLambda(private val context: Context, private val miniTab: MutableState<MiniAppSection>) : (GameKind?) -> Unit {
    override fun invoke(target: GameKind?) {
        if (target != null) {
            miniTab.value = MiniAppSection.GAMES
            saveMiniAppSection(context, MiniAppSection.GAMES)
        }
    }
}

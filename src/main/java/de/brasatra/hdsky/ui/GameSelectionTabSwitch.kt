/*
 * Reacts to a game result by switching the mini-app to its games section and saving that section.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.GameKind

internal class GameSelectionTabSwitch(
    private val context: Context,
    private val miniTab: MutableState<MiniAppSection>
) : (GameKind?) -> Unit {
    override fun invoke(kind: GameKind?) {
        // A null kind leaves both the shown section and the saved one untouched.
        if (kind != null) {
            miniTab.value = MiniAppSection.GAMES
            saveMiniAppSection(context, MiniAppSection.GAMES)
        }
    }
}

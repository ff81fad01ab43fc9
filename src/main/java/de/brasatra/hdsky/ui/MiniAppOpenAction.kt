/*
 * Opens the mini-app by restoring the saved section, asking the caller to prepare the saved game,
 * and then expanding the panel.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.GameKind

internal class MiniAppOpenAction(
    private val context: Context,
    private val onPrepareMiniApp: (GameKind, (GameKind) -> Unit) -> Unit,
    private val miniTab: MutableState<MiniAppSection>,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        miniTab.value = loadMiniAppSection(context)
        // The callback passed on switches to the games section and saves it whenever it is invoked
        // with a game.
        onPrepareMiniApp(loadMiniAppGame(context), GameSelectionTabSwitch(context, miniTab))
        expanded.value = true
    }
}

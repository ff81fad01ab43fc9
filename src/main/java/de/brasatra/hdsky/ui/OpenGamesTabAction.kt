/*
 * No-argument callback that asks the caller to open the games tab.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.AppTab

internal class OpenGamesTabAction(
    private val onOpenTab: (AppTab) -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenTab(AppTab.GAMES)
    }
}

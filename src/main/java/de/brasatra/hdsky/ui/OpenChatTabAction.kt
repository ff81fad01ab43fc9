/*
 * No-argument callback that asks the caller to open the chat tab.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.AppTab

internal class OpenChatTabAction(
    private val onOpenTab: (AppTab) -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenTab(AppTab.CHAT)
    }
}

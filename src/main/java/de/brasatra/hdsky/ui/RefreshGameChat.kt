/*
 * No-argument callback that asks GameChatController to refresh each time it is invoked.
 */
package de.brasatra.hdsky.ui

private class RefreshGameChat(
    private val controller: GameChatController,
) : () -> Unit {
    override fun invoke() {
        controller.refresh()
    }
}

/*
 * No-argument callback that asks GameLobbyController to refresh each time it is invoked.
 */
package de.brasatra.hdsky.ui

private class RefreshLobby(
    private val controller: GameLobbyController,
) : () -> Unit {
    override fun invoke() {
        controller.refresh()
    }
}

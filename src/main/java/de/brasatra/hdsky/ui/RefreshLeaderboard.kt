/*
 * No-argument callback that asks GameLeaderboardController to refresh each time it is invoked.
 */
package de.brasatra.hdsky.ui

private class RefreshLeaderboard(
    private val controller: GameLeaderboardController,
) : () -> Unit {
    override fun invoke() {
        controller.refresh()
    }
}

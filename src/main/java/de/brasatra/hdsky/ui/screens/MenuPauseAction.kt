/*
 * Closes the menu by passing false, then runs the pause callback, in that order.
 */
package de.brasatra.hdsky.ui.screens

internal class MenuPauseAction(
    private val onMenuChange: (Boolean) -> Unit,
    private val onPause: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onMenuChange(false)
        onPause()
    }
}

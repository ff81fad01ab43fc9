/*
 * Closes the menu by passing false, then runs the start callback, in that order.
 */
package de.brasatra.hdsky.ui.screens

internal class MenuStartAction(
    private val onMenuChange: (Boolean) -> Unit,
    private val onStart: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onMenuChange(false)
        onStart()
    }
}

/*
 * Closes the menu by passing false, then runs the reannounce callback, in that order.
 */
package de.brasatra.hdsky.ui.screens

internal class MenuReannounceAction(
    private val onMenuChange: (Boolean) -> Unit,
    private val onReannounce: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onMenuChange(false)
        onReannounce()
    }
}

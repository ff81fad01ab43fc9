/*
 * Closes the menu by passing false, then runs the recheck callback, in that order.
 */
package de.brasatra.hdsky.ui.screens

internal class MenuRecheckAction(
    private val onMenuChange: (Boolean) -> Unit,
    private val onRecheck: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onMenuChange(false)
        onRecheck()
    }
}

/*
 * Click handler passing the captured canJoin flag through to onOpenTable.
 */
package de.brasatra.hdsky.ui.screens

private class DetailTableRowOpenAction(
    private val onOpenTable: (Boolean) -> Unit,
    private val canJoin: Boolean,
) : () -> Unit {
    override fun invoke() = onOpenTable(canJoin)
}

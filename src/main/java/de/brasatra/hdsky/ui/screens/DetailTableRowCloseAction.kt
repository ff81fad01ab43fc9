/*
 * Click handler that always calls onOpenTable with false, whatever the row state.
 */
package de.brasatra.hdsky.ui.screens

private class DetailTableRowCloseAction(
    private val onOpenTable: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenTable(false)
}

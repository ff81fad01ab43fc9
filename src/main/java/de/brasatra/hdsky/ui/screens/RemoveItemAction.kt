/*
 * Binds a fixed queue index to the remove callback, invoked without arguments.
 */
package de.brasatra.hdsky.ui.screens

private class RemoveItemAction(
    private val onRemoveItem: (Int) -> Unit,
    private val index: Int
) : Function0<Unit> {
    override fun invoke() {
        onRemoveItem(index)
    }
}

/*
 * Asks the move callback to shift the item at index one place later.
 */
package de.brasatra.hdsky.ui.screens

private class MoveDownAction(
    private val onMoveItem: (Int, Int) -> Unit,
    private val index: Int
) : Function0<Unit> {
    override fun invoke() {
        onMoveItem(index, index + 1)
    }
}

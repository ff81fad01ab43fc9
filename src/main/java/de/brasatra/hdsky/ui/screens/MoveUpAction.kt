/*
 * Asks the move callback to shift the item at index one slot earlier, for example from 3 to 2.
 */
package de.brasatra.hdsky.ui.screens

private class MoveUpAction(
    private val onMoveItem: (Int, Int) -> Unit,
    private val index: Int
) : Function0<Unit> {
    override fun invoke() {
        onMoveItem(index, index - 1)
    }
}

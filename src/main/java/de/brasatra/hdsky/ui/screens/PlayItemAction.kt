/*
 * Binds a fixed queue index to the play callback for a row click.
 */
package de.brasatra.hdsky.ui.screens

private class PlayItemAction(
    private val onPlayItem: (Int) -> Unit,
    private val index: Int
) : Function0<Unit> {
    override fun invoke() {
        onPlayItem(index)
    }
}

/*
 * Function object that closes the player through the given view model.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.EmbyViewModel

private class ClosePlayerFunction(
    private val viewModel: EmbyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closePlayer()
    }
}

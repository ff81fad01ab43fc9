/*
 * No-argument callback that closes the player through the view model.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.EmbyViewModel

private class ClosePlayerOnErrorFunction(
    private val viewModel: EmbyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closePlayer()
    }
}

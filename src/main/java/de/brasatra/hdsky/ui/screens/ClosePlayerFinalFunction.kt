/*
 * No-argument function object that closes the player via the view model.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.EmbyViewModel

private class ClosePlayerFinalFunction(
    private val viewModel: EmbyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closePlayer()
    }
}

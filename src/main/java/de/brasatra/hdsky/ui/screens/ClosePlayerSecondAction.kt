/*
 * Wraps the view model's closePlayer call as a callback that takes no arguments.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.EmbyViewModel

private class ClosePlayerSecondAction(
    private val viewModel: EmbyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closePlayer()
    }
}

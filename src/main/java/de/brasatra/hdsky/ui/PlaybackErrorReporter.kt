/*
 * Routes playback error messages to the view model's showError.
 */
package de.brasatra.hdsky.ui

class PlaybackErrorReporter(
    private val viewModel: EmbyViewModel
) : (String) -> Unit {
    override fun invoke(message: String) = viewModel.showError(message)
}

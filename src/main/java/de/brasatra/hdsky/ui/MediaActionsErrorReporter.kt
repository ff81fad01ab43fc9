/*
 * Passes each error message from media actions to the view model's showError.
 */
package de.brasatra.hdsky.ui

class MediaActionsErrorReporter(
    private val viewModel: EmbyViewModel
) : (String) -> Unit {
    override fun invoke(message: String) = viewModel.showError(message)
}

/*
 * Forwards route-editing error messages to the view model's error display.
 */
package de.brasatra.hdsky.ui

private class EditRouteErrorHandler(
    private val viewModel: EmbyViewModel,
) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.showError(message)
    }
}

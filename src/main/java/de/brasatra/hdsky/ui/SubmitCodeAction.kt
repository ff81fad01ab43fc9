/*
 * A no-argument callable that calls submitCode on the view model.
 */
package de.brasatra.hdsky.ui

class SubmitCodeAction(
    private val viewModel: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submitCode()
    }
}

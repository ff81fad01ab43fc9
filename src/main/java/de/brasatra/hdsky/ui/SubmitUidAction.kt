/*
 * A no-argument callable that calls submitUid on the view model.
 */
package de.brasatra.hdsky.ui

class SubmitUidAction(
    private val viewModel: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submitUid()
    }
}

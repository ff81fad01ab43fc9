/*
 * A no-argument callable that calls changeUid on the view model.
 */
package de.brasatra.hdsky.ui

class ChangeUidAction(
    private val viewModel: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.changeUid()
    }
}

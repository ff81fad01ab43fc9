/*
 * Forwards an action name and its string argument, unchanged and in order, to
 * PortalViewModel.horseAction.
 */
package de.brasatra.hdsky.ui

internal class HorseAction(
    private val viewModel: PortalViewModel,
) : (String, String) -> Unit {
    override fun invoke(action: String, argument: String) {
        viewModel.horseAction(action, argument)
    }
}

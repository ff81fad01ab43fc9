/*
 * Adapts PortalViewModel.consumeNotificationRoute into a no-argument function object that forwards
 * every call.
 */
package de.brasatra.hdsky.ui

internal class ConsumeNotificationRoute(
    private val viewModel: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeNotificationRoute()
    }
}

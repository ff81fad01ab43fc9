/*
 * Wraps the view model's failure handling as a callback that takes a Throwable.
 */
package de.brasatra.hdsky.ui

internal class ActionFailureHandler(
    private val viewModel: EmbyViewModel,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        viewModel.handleActionFailure(throwable)
    }
}

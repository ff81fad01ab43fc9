/*
 * Passes every Throwable it receives straight to the view model's handleError.
 */
package de.brasatra.hdsky.ui

internal class HandleErrorAction(private val model: PortalViewModel) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        model.handleError(cause)
    }
}

/*
 * Forwards each message string directly to the view model's showMessage.
 */
package de.brasatra.hdsky.ui

internal class ShowMessageAction(private val model: PortalViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        model.showMessage(message)
    }
}

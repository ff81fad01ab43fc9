/*
 * Lets callers report an error message without a view model reference.
 */
package de.brasatra.hdsky.ui

internal class ErrorDisplay(private val model: EmbyViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        model.showError(message)
    }
}

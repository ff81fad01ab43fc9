/*
 * Callback that overwrites the shared status message with each text it receives.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

/** Sets the status message. */
private class SetMessageHandler(
    private val message: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        message.value = text
    }
}

/*
 * Writes the given text into the shared gesture-message state, just as GestureMessageHandler does.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class GestureMessageSetter(
    private val gestureMessage: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        gestureMessage.value = value
    }
}

/*
 * A callback that writes the given text into a shared Compose gesture-message state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class GestureMessageHandler(
    private val gestureMessage: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        gestureMessage.value = value
    }
}

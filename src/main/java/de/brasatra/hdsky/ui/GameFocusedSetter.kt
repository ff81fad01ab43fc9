/*
 * A Boolean callback that stores its argument in the shared gameFocused Compose state.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

class GameFocusedSetter(
    private val gameFocused: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        gameFocused.value = value
    }
}

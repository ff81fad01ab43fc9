package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Stores only the digit characters of the entered text in [state].
 */
private class DigitsOnlyValueSetter(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(newValue: String) {
        // Non-ASCII Unicode digits also pass; digit-free input stores an empty string.
        val filtered = newValue.filter { it.isDigit() }
        state.value = filtered
    }
}

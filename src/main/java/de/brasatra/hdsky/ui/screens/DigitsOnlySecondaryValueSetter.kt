package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Stores only the digit characters of the entered secondary value in [state].
 */
private class DigitsOnlySecondaryValueSetter(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(newValue: String) {
        // Input without digits stores an empty string; non-ASCII Unicode digits are kept.
        val filtered = newValue.filter { it.isDigit() }
        state.value = filtered
    }
}

/*
 * Replaces the shared name state with each new string, including empty ones.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class NameChangeHandler(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value
    }
}

/*
 * Writes a picked path into the shared state, replacing any typed value.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class PathSelectionHandler(
    private val path: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        path.value = value
    }
}

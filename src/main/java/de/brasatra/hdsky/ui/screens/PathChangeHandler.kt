/*
 * Copies each edited path string straight into shared Compose state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class PathChangeHandler(private val path: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        path.value = value
    }
}

/*
 * Stores each typed category string in shared Compose state, replacing the previous value without
 * any checks.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class CategoryChangeHandler(
    private val categoryDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(category: String) {
        categoryDelegate.value = category
    }
}

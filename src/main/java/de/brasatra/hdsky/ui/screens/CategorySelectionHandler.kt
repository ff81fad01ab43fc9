/*
 * Writes a chosen category into shared Compose state, overwriting whatever was typed or chosen
 * before.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class CategorySelectionHandler(
    private val categoryDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(category: String) {
        categoryDelegate.value = category
    }
}

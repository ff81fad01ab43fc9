/*
 * Flips the expanded flag on each call, so two calls restore the starting value.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName0")
private class CategoryRowToggleExpanded(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}

/*
 * Wraps a composable search lambda so that callers can call it like a function.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable

private class CompactSearchItem(
    private val compactSearch: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() = compactSearch()
}

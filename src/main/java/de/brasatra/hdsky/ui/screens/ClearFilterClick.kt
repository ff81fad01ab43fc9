/*
 * Click handler that clears a filter by passing an empty string to onValueChange.
 */
package de.brasatra.hdsky.ui.screens

private class ClearFilterClick(
    private val onValueChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onValueChange("")
    }
}

/*
 * Calls onSelect with the fixed id 0 when invoked.
 */
package de.brasatra.hdsky.ui.screens

@Suppress("FunctionName0")
private class SelectCategoryZero(
    private val onSelect: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(0)
    }
}

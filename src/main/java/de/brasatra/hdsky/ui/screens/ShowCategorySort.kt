/*
 * Sets the category-sort visibility flag to true, and repeated calls leave it true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName0")
private class ShowCategorySort(
    private val categorySortVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        categorySortVisible.value = true
    }
}

/*
 * Swaps the category at index with its predecessor in the draft ordering.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.SiteResourceCategory

@Suppress("FunctionName0")
private class CategoryMoveUp(
    private val index: Int,
    private val draft: MutableState<List<SiteResourceCategory>>,
) : () -> Unit {
    override fun invoke() {
        // Index 0 is left alone. For example, [A,B,C] at index 2 becomes [A,C,B].
        if (index > 0) {
            draft.value = draft.value.toMutableList().apply {
                add(index - 1, removeAt(index))
            }
        }
    }
}

/*
 * Swaps the category at index with its successor in the draft ordering.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.SiteResourceCategory

@Suppress("FunctionName0")
private class CategoryMoveDown(
    private val index: Int,
    private val draft: MutableState<List<SiteResourceCategory>>,
) : () -> Unit {
    override fun invoke() {
        // The last item stays put, and a new list is assigned so observers see the change.
        if (index < draft.value.lastIndex) {
            draft.value = draft.value.toMutableList().apply {
                add(index + 1, removeAt(index))
            }
        }
    }
}

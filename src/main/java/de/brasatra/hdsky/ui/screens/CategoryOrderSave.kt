/*
 * Passes the draft's category ids to onSave in their current draft order, and leaves the draft
 * itself unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.SiteResourceCategory

@Suppress("FunctionName0")
private class CategoryOrderSave(
    private val onSave: (List<Int>) -> Unit,
    private val draft: MutableState<List<SiteResourceCategory>>,
) : () -> Unit {
    override fun invoke() {
        onSave(draft.value.map { it.id })
    }
}

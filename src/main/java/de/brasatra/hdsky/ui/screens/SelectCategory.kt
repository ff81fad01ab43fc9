/*
 * Reports the bound category's id to onSelect when invoked, so each row carries its own handler.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.SiteResourceCategory

@Suppress("FunctionName0")
private class SelectCategory(
    private val onSelect: (Int) -> Unit,
    private val category: SiteResourceCategory,
) : () -> Unit {
    override fun invoke() {
        onSelect(category.id)
    }
}

/*
 * Adds one lazy-list item holding the category row; opening the sort view only sets
 * categorySortVisible to true, leaving whoever reads that state to show the sort UI.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.brasatra.hdsky.model.SiteResourcesUiState

internal fun LazyListScope.siteResourcesCategoryItem(
    state: SiteResourcesUiState,
    onSelectCategory: (Int) -> Unit,
    categorySortVisible: MutableState<Boolean>,
) {
    item {
        // Remembered per state object, so CategoryRow gets the same lambda across recompositions.
        val showSort = remember(categorySortVisible) { { categorySortVisible.value = true } }
        CategoryRow(
            categories = state.categories,
            selectedId = state.selectedCategoryId,
            onSelect = onSelectCategory,
            onOpenSort = showSort,
        )
    }
}

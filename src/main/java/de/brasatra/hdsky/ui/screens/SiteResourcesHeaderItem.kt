/*
 * Adds one lazy-list item that calls header with the current showCompactSearch value, read each
 * time the item composes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun LazyListScope.siteResourcesHeaderItem(
    header: @Composable (Boolean) -> Unit,
    showCompactSearch: MutableState<Boolean>,
) {
    item { header(showCompactSearch.value) }
}

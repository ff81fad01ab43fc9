/*
 * Adds a single lazy-list item whose content is just the topContent composable.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

internal fun LazyListScope.siteResourcesTopItem(
    topContent: @Composable () -> Unit,
) {
    item { topContent() }
}

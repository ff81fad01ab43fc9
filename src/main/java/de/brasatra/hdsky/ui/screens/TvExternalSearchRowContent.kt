/*
 * Picks the result group at index from items and passes it, with open, to TvExternalRow.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.data.TvEmbyWork

/** 搜索结果的第 [index] 行。 */
@Composable
internal fun LazyItemScope.TvExternalSearchRowContent(items: List<List<TvEmbyWork>>, open: (TvEmbyWork) -> Unit, index: Int) {
    // Index must be within the bounds of items, or the lookup throws.
    TvExternalRow(null, items[index], open)
}

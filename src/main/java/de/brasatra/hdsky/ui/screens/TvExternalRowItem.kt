/*
 * Renders one lazy-list entry by looking up the work at the given index and passing tap events
 * back with that work. The index must lie within items.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.data.TvEmbyWork

internal class TvExternalRowItem(
    private val items: List<TvEmbyWork>,
    private val onOpen: (TvEmbyWork) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val work = items[index]
        TvExternalCard(
            work = work,
            year = work.item.year.takeIf { it > 0 }?.toString() ?: "—",
        ) { onOpen(work) }
    }
}

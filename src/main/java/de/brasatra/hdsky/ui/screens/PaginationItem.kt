/*
 * Renders the previous/next pager row for the resource list. SiteResourcePager builds a
 * PaginationItem from the UI state and callbacks, then runs its Content inside the caller's
 * LazyItemScope. Whether each button is enabled comes from page, hasNextPage and loading, so
 * neither button can be clicked while a load is running.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.tv.TvTextButton

private class PaginationItem(
    private val state: SiteResourcesUiState,
    private val onPreviousPage: () -> Unit,
    private val onNextPage: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TvTextButton(
                onClick = onPreviousPage,
                enabled = state.page > 1 && !state.loading,
            ) { Text("上一页") }
            Text("第 ${state.page} 页", color = HDSkyMuted, fontSize = 12.sp)
            TvTextButton(
                onClick = onNextPage,
                enabled = state.hasNextPage && !state.loading,
            ) { Text("下一页") }
        }
    }
}

/**
 * The pager row at the end of the resource list.
 */
@Composable
fun LazyItemScope.SiteResourcePager(
    state: SiteResourcesUiState,
    onPreviousPage: () -> Unit,
    onNextPage: () -> Unit,
) {
    // with() brings the item into scope so that its LazyItemScope extension Content can be called.
    with(PaginationItem(state, onPreviousPage, onNextPage)) { Content() }
}

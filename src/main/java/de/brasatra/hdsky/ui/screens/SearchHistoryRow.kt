package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.tv.TvTextButton

/** Recent search chips under the query bar, keyed by the query text. */
private class SearchHistoryRow(
    private val history: List<String>,
    private val onQueryChange: (String) -> Unit,
) : LazyListScope.() -> Unit {
    /**
     * Add the search history row to the lazy list.
     * @param lazyRow The lazy list to add the row to.
     */
    override fun invoke(lazyRow: LazyListScope) {
        // Duplicates are dropped before take(8), so at most 8 distinct chips appear and the query
        // text stays a unique key, as lazy list keys must be.
        val list = history.distinct().take(8)
        lazyRow.items(
            list,
            key = { it },
        ) { s ->
            TvTextButton({ onQueryChange(s) }) {
                Text(s, color = HDSkyCyan, fontSize = 11.sp)
            }
        }
    }
}

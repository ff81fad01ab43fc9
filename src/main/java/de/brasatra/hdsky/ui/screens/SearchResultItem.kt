/*
 * Shows a single-line header row for search results: a muted label with the current search query,
 * followed by a button that calls onClearSearch. The label takes the remaining width and is cut
 * with an ellipsis, so a long query shortens the label rather than squeezing the button.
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.tv.TvTextButton

internal class SearchResultItem(
    private val state: EmbyUiState,
    private val onClearSearch: () -> Unit,
) {
    @Suppress("ComposableLambdaParameterNaming")
    @Composable
    operator fun LazyItemScope.invoke() = Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label whatever width is left after the button is measured. A query
        // longer than that is truncated to one line.
        Text(
            "\u641c\u7d22\u7ed3\u679c\uff1a${state.searchQuery}",
            modifier = Modifier.weight(1f),
            color = HDSkyMuted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The button only calls onClearSearch; resetting the query is left to the caller.
        TvTextButton(onClick = onClearSearch) {
            Text("\u8fd4\u56de\u5b98\u65b9\u9996\u9875")
        }
    }
}

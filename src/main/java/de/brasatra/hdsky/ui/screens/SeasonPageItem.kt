/*
 * Button for one page of a season's episodes, in pages of 30. Clicking it focuses the button, sets
 * the shared page-focus flag and marks this page as selected. Its label shows the page's 1-based
 * range, with a check mark when the page is selected.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import de.brasatra.hdsky.ui.tv.TvOutlinedButton

@Composable
private fun LazyItemScope.SeasonPageItem(page: Int, total: Int, focusPage: MutableState<Boolean>, selectedPage: MutableIntState) {
    val seasonPageFocusRequester = remember { FocusRequester() }
    // The keys include page, so an item reused for a different page gets a new lambda.
    val selectSeasonPage = remember(this, seasonPageFocusRequester, focusPage, selectedPage, page) {
        {
            // A failed focus request is swallowed, so the two state updates still run.
            runCatching { seasonPageFocusRequester.requestFocus() }
            focusPage.value = true
            selectedPage.intValue = page
        }
    }
    TvOutlinedButton(selectSeasonPage, Modifier.focusRequester(seasonPageFocusRequester)) {
        val selected = if (selectedPage.intValue == page) "✓ " else ""
        // Example: page 2 with total 75 gives start 61 and end min(90, 75) = 75, so the label is
        // 61–75.
        val start = page * 30 + 1
        val end = minOf((page + 1) * 30, total)
        Text("$selected$start–$end")
    }
}

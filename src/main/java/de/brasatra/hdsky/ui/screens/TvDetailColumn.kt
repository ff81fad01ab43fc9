/*
 * Lays out detail-screen content in one scrollable column, with 14 dp between children, and calls
 * the content lambda with TvDetailColumnScope as its receiver.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TvDetailColumn(
    state: ScrollState,
    modifier: Modifier,
    content: @Composable TvDetailColumnScope.() -> Unit,
) {
    // Scroll comes before padding, so the 28 dp bottom gap is part of the scrolled content and
    // shows only at the end.
    Column(
        modifier = modifier
            .verticalScroll(state)
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) { TvDetailColumnScope.content() }
}

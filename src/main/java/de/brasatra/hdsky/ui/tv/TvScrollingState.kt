/*
 * Returns a LazyListState that reports each change in its scrolling flag to TvInteractionBudget.
 * It tags each report with an owner object that is remembered at this call site.
 */
package de.brasatra.hdsky.ui.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import de.brasatra.hdsky.data.TvInteractionBudget
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun rememberTvListState(): LazyListState {
    val state = rememberLazyListState()
    val owner = remember { Any() }

    LaunchedEffect(state) {
        snapshotFlow { state.isScrollInProgress }
            .distinctUntilChanged()
            .collect { TvInteractionBudget.setScrolling(owner, it) }
    }

    // When this leaves composition, the owner reports false. This way a list removed mid-scroll
    // still sends a final non-scrolling value.
    DisposableEffect(owner) {
        onDispose { TvInteractionBudget.setScrolling(owner, false) }
    }

    return state
}

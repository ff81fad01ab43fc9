package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Example: item 3 at offset 250 gives 3,000,250; ordering holds while offsets stay below
 * 1,000,000.
 */
@Suppress("FunctionName0")
private class ScrollPosition(
    private val listState: LazyListState,
) : () -> Int {
    // Packs item index and scroll offset into one comparable value.
    override fun invoke(): Int =
        listState.firstVisibleItemIndex * 1_000_000 + listState.firstVisibleItemScrollOffset
}

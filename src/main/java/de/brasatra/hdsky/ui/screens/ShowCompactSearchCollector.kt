package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionName0")
private class ShowCompactSearchCollector<T>(
    private val previousPosition: Ref.IntRef,
    private val showCompactSearch: MutableState<Boolean>,
) : FlowCollector<Int> {
    // Shows the compact search while scrolling back up, hides it at the top.
    override suspend fun emit(value: Int) {
        // Must compare before previousPosition is overwritten; a smaller value than before means
        // the list moved back up.
        showCompactSearch.value = value > 0 && value < previousPosition.element
        previousPosition.element = value
        if (value == 0) showCompactSearch.value = false
    }
}

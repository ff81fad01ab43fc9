/*
 * Scrolls the home list back to its first item and then puts focus on the top element, returning
 * whether there was anything to do. The caller gets the answer at once, while the scroll and the
 * focus change run later in scrollScope.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class EmbyHomeBackToTop(
    private val listState: LazyListState,
    private val scrollScope: CoroutineScope,
    private val topFocus: FocusRequester,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // A later first item or a partly scrolled first item both count as away from the top.
        return if (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) {
            scrollScope.launch {
                listState.scrollToItem(0)
                // Wait one frame, then move focus back to the top.
                withFrameNanos { }
                // Any exception from requestFocus is swallowed, so the scroll still stands.
                runCatching { topFocus.requestFocus() }
            }
            true
        } else {
            false
        }
    }
}

/*
 * Handles key events for the home list: it takes only an Up key press on Home while the first
 * visible item index is zero, and anything else returns false and passes on. Any scroll it starts
 * is launched in scrollScope and finishes after the handler has returned.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class EmbyHomeKeyHandler(
    private val home: Boolean,
    private val listState: LazyListState,
    private val boxScope: BoxWithConstraintsScope,
    private val scrollScope: CoroutineScope,
    private val focusManager: FocusManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // On Home, Up while the first item is visible tries to move focus up;
        // if that fails, the list is scrolled back to its top.
        val handled = home && event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionUp && listState.firstVisibleItemIndex == 0
        return if (handled) {
            // An exception from moveFocus counts the same as focus not moving.
            val moved = runCatching { focusManager.moveFocus(FocusDirection.Up) }.getOrDefault(false)
            if (!moved) scrollScope.launch { listState.scrollToItem(0) }
            // The event is consumed whether focus moved or a scroll was started instead.
            true
        } else false
    }
}

/*
 * Maps rail key-down events to content entry or tab moves and returns whether the event was
 * consumed. Right enters the content, while Up and Down pass the repeat gate, step desiredTab
 * along TV_MAIN_TABS, call onSelect and move focus to the new entry. Moves start from desiredTab,
 * which rail clicks also set.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.ui.tv.TvKeyRepeatGate

/**
 * Key handling for the rail: DPAD_RIGHT enters the content, DPAD_UP/DPAD_DOWN move the selection
 * between the main tabs, clamped to the first and last tab.
 */
internal class TvNavigationRailKeyHandler(
    private val onEnterContent: () -> Unit,
    private val repeatGate: TvKeyRepeatGate,
    private val onSelect: (AppTab) -> Unit,
    private val desiredTab: MutableState<AppTab>,
    private val focusRequesters: Map<AppTab, FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        return when {
            keyEvent.key == Key.DirectionRight && keyEvent.type == KeyEventType.KeyDown -> {
                // Held-down repeats are consumed without entering again.
                if (event.repeatCount == 0) onEnterContent()
                true
            }
            keyEvent.type == KeyEventType.KeyDown &&
                (keyEvent.key == Key.DirectionUp || keyEvent.key == Key.DirectionDown) -> {
                // Key events rejected by the repeat gate are still consumed.
                if (!repeatGate.accept(event)) {
                    true
                } else {
                    val selectionBeforeIntent = desiredTab.value
                    // If the tab is not in TV_MAIN_TABS, the index -1 becomes 0 for Down and -2
                    // clamped to 0 for Up, so both keys land on the first tab.
                    val nextIndex = (TV_MAIN_TABS.indexOf(selectionBeforeIntent) +
                            if (keyEvent.key == Key.DirectionDown) 1 else -1)
                        .coerceIn(0, TV_MAIN_TABS.lastIndex)
                    val target = TV_MAIN_TABS[nextIndex]
                    // Up on the first tab or Down on the last clamps to the same tab, so nothing
                    // is selected or focused.
                    if (target != selectionBeforeIntent) {
                        desiredTab.value = target
                        onSelect(target)
                        // A failed focus request is dropped and the new selection stays.
                        runCatching { focusRequesters[target]?.requestFocus() }
                    }
                    true
                }
            }
            else -> false
        }
    }
}

/*
 * Focus listener that hides navigation by writing false to the shared state, but only when focus
 * is gained.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class HideNavigationOnFocus(
    private val navigationVisible: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Checking the current value first skips the write when navigation is already hidden;
        // losing focus changes nothing.
        if (focusState.hasFocus && navigationVisible.value) {
            navigationVisible.value = false
        }
    }
}

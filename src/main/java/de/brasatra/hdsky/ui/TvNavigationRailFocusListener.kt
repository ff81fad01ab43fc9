package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Reports the rail gaining focus, and losing it only when it was focused before.
 */
internal class TvNavigationRailFocusListener(
    private val onFocusChange: (Boolean) -> Unit,
    private val previouslyFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.hasFocus) {
            previouslyFocused.value = true
            onFocusChange(true)
        } else if (previouslyFocused.value) {
            previouslyFocused.value = false
            onFocusChange(false)
        }
    }
}

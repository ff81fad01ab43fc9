package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.AppTab

/**
 * Records the focused rail entry. Focusing an entry alone does not select its tab.
 */
internal class TvNavigationRailFocusTabAction(
    private val tab: AppTab,
    private val focusedTab: MutableState<AppTab>,
) : () -> Unit {
    override fun invoke() {
        // Only focusedTab changes, and neither desiredTab nor onSelect is touched.
        focusedTab.value = tab
    }
}

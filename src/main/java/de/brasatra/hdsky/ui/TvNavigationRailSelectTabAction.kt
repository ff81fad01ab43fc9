package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.AppTab

/** Click action for a rail entry: clicking the already selected tab enters the content. */
internal class TvNavigationRailSelectTabAction(
    private val tab: AppTab,
    private val selectedTab: AppTab,
    private val onEnterContent: () -> Unit,
    private val onSelect: (AppTab) -> Unit,
    private val desiredTab: MutableState<AppTab>,
) : () -> Unit {
    override fun invoke() {
        desiredTab.value = tab
        // This compares against selectedTab from construction, not desiredTab, which was
        // overwritten just above.
        if (selectedTab == tab) onEnterContent() else onSelect(tab)
    }
}

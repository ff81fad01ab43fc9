/*
 * A lazy-list item lambda that draws the statistics card for the dice forum state captured when
 * the item object was built.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.DiceForumUiState

private class DiceContentStatisticsItem(
    private val state: DiceForumUiState
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        DiceStatisticsCard(state = state)
    }
}

/*
 * Places the recent race results inside a section card as one lazy-list item, leaving the title
 * and rows to HorseRecentResults.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.ui.SectionCard

internal class HorseRecentItem(
    private val horse: HorseSnapshot
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard {
            HorseRecentResults(horse).Content()
        }
    }
}

package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Renders one home row item, choosing the card shape per index.
 */
private class HomeRowItemContent(
    private val items: List<EmbyMediaItem>,
    private val section: EmbyHomeSection,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Shows the card for the home row item at the given index.
     * @param scope The scope for the home row item.
     * @param index The index of the home row item.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Landscape sections, and episodes in any section (type matched ignoring case), get the
        // wide card; all other items get a poster.
        if (section.landscape || item.type.equals("Episode", true)) {
            LandscapeMediaCard(item) { onOpenItem(item) }
        } else {
            PosterMediaCard(item, { onOpenItem(item) })
        }
    }
}

/*
 * Places the detail track list as one lazy list item, filling it with the state's detail items.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState

internal class TrackListItemContent(
    private val state: EmbyMusicUiState,
    private val onPlayItems: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
                    // Both callbacks are forwarded unchanged, so whoever builds this item decides
                    // how playing and opening tracks are handled.
                    DetailTrackList(
                        list = state.detailItems,
                        onPlayItems = onPlayItems,
                        onOpenItem = onOpenItem,
                    )
    }
}

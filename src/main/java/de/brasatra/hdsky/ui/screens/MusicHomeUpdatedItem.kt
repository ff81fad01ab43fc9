/*
 * Lazy list entry showing the state's updatedItems through MusicTrackSection with fixed literal
 * texts, passing the details callback through.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState

internal class MusicHomeUpdatedItem(
    private val state: EmbyMusicUiState,
    private val onOpenDetails: (EmbyMediaItem) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // This uses the same call shape as the recent entry, and only the texts and the list
        // differ.
        MusicTrackSection("最近更新", "Emby 音乐库的新内容", state.updatedItems, "暂时没有读取到音乐内容", onOpenDetails)
    }
}

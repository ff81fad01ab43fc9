/*
 * Lazy list entry showing the state's recentItems through MusicTrackSection with fixed literal
 * texts, passing the details callback through.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState

internal class MusicHomeRecentItem(
    private val state: EmbyMusicUiState,
    private val onOpenDetails: (EmbyMediaItem) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The items come from the state captured at construction, so a newer EmbyMusicUiState
        // needs a new instance.
        MusicTrackSection("最近听歌", "来自 Emby 播放记录", state.recentItems, "还没有最近听歌记录", onOpenDetails)
    }
}

/*
 * Shows the sleep-timer entry of a settings list as a card whose subtitle reports the remaining
 * time while a timer is set; the card body gets the same state and the onSetSleepTimer callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMusicUiState

internal class SleepTimerSettingsItem(
    private val state: EmbyMusicUiState,
    private val onSetSleepTimer: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsCard(
            title = "睡眠定时器",
            subtitle = if (state.sleepTimerEndAtMs > 0L) {
                "已设置，${remainingSleepTime(state.sleepTimerEndAtMs)} 后停止"
            } else {
                "播放结束后自动停止"
            },
        ) {
            SleepTimerCardContent(
                state = state,
                onSetSleepTimer = onSetSleepTimer,
            )
        }
    }
}

/*
 * Feeds the music login inputs, error and loading flag from EmbyMusicUiState into a login card. It
 * forwards each text edit and the login action to the supplied callbacks.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyMusicUiState

/**
 * Holds no state of its own; every value shown comes from the musicState passed in at
 * construction.
 */
internal class MusicLoginSection(
    private val musicState: EmbyMusicUiState,
    private val onMusicServerUrlChange: (String) -> Unit,
    private val onMusicUsernameChange: (String) -> Unit,
    private val onMusicPasswordChange: (String) -> Unit,
    private val onMusicLogin: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // This card takes each field separately, while the video card takes the whole state
        // object. The order of the three string inputs and the three text callbacks must match the
        // card's parameter order.
        EmbyMusicLoginCard(
            "Emby 音乐库",
            "使用独立线路和账号登录音乐库",
            musicState.serverUrlInput,
            musicState.usernameInput,
            musicState.passwordInput,
            musicState.error,
            musicState.loading,
            onMusicServerUrlChange,
            onMusicUsernameChange,
            onMusicPasswordChange,
            onMusicLogin,
            Modifier.padding(horizontal = 16.dp)
        )
    }
}

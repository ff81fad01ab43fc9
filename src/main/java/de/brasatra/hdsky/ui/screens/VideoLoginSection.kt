/*
 * Renders the video login card from the video UI state. It routes server URL, username and
 * password edits, plus the login action, to the supplied callbacks.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyUiState

internal class VideoLoginSection(
    private val videoState: EmbyUiState,
    private val onVideoServerUrlChange: (String) -> Unit,
    private val onVideoUsernameChange: (String) -> Unit,
    private val onVideoPasswordChange: (String) -> Unit,
    private val onVideoLogin: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The whole videoState is passed rather than single fields, so the card decides which of
        // its values to show. The 16 dp horizontal padding matches the music login card.
        EmbyLoginCard(
            "Emby 影视库",
            "登录后进入观影主界面",
            videoState,
            onVideoServerUrlChange,
            onVideoUsernameChange,
            onVideoPasswordChange,
            onVideoLogin,
            Modifier.padding(horizontal = 16.dp)
        )
    }
}

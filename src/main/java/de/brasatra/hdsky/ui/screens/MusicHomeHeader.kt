/*
 * Draws the top row of the music home screen as a lazy list item: back, settings, logout and
 * refresh buttons around a title and a subtitle. Every action is a callback supplied by the
 * caller, and from state it reads only userName, serverUrlInput and loading.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.StatusPill
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
fun LazyItemScope.MusicHomeHeader(
    onGoBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
    state: EmbyMusicUiState,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvIconButton(onClick = onGoBack) {
            BackArrowIcon()
        }
        // weight(1f) gives the title column all the width the buttons leave, which pushes the
        // buttons to the right end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("Emby 音乐库", color = HDSkyText, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
            // Blank parts are dropped before joining, so a name with an empty server URL shows
            // just the name with no separator; if both are blank, the fallback text appears.
            Text(
                listOf(state.userName, state.serverUrlInput)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                    .ifBlank { "在线音乐空间" },
                color = HDSkyMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        TvTextButton(onClick = onOpenSettings) { Text("设置") }
        // The pill's label and color are fixed here and do not follow state.
        StatusPill("已连接", Color(0xFF8EE0BF))
        TvTextButton(onClick = onLogout) { Text("退出") }
        // Refresh cannot be pressed while state.loading is true.
        TvIconButton(onClick = onRefresh, enabled = !state.loading) {
            ReloadIcon()
        }
    }
}

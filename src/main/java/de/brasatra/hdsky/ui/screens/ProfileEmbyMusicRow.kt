package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.EMBY_MUSIC_LIBRARY_TITLE
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvSwitch

/** The profile's switch for the music library: when on, the Watch tab shows the media room with its music page. */
@Composable
internal fun ProfileEmbyMusicRow(enabled: Boolean, onEnabledChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.LibraryMusic, contentDescription = null, tint = HDSkyCyan)
        Column(Modifier.weight(1f)) {
            Text(EMBY_MUSIC_LIBRARY_TITLE, color = HDSkyText, fontSize = 14.sp)
            Text(if (enabled) "已开启 · 观看页显示影音室（影视与音乐）" else "已关闭 · 观看页只显示影视", color = HDSkyMuted, fontSize = 11.sp)
        }
        TvSwitch(checked = enabled, onCheckedChange = onEnabledChange)
    }
}

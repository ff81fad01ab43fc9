/*
 * Renders the top bar of the music details screen as a lazy list item: a back button, a title,
 * then a button that opens the play queue. Both actions come in as callbacks, so the row holds no
 * state of its own.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton

@Composable
internal fun LazyItemScope.EmbyMusicHeaderRow(
    onGoBack: () -> Unit,
    isAudio: Boolean,
    selectedItem: EmbyMediaItem,
    onOpenQueue: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TvIconButton(onClick = onGoBack) {
            Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
        }
        // Audio items get the fixed song-details title. Other items put the
        // itemTypeLabelForDetails label in front of the details suffix.
        Text(text = if (isAudio) "歌曲详情" else "${itemTypeLabelForDetails(selectedItem)}详情", color = HDSkyText, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
        TvIconButton(onClick = onOpenQueue) {
            Icon(imageVector = Icons.Filled.QueueMusic, contentDescription = "查看播放队列")
        }
    }
}

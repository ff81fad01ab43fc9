/*
 * Draws the top row of the music queue list as a lazy list item: a back icon button, a title that
 * takes the remaining width, then settings and clear text buttons. The three callbacks go straight
 * to the buttons, and the queue is read only to decide whether clearing is allowed.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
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
import de.brasatra.hdsky.ui.tv.TvTextButton

internal class EmbyMusicQueueHeader(
    private val onGoBack: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onClear: () -> Unit,
    private val queue: List<EmbyMediaItem>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 8.dp,
                    vertical = 6.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            TvIconButton(
                onClick = onGoBack,
                icon = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回") }
            )
            // Weight 1f makes the title absorb all free width, which pushes the two text buttons
            // to the right edge even though the row arranges from the start.
            Text(
                text = "播放队列",
                color = HDSkyText,
                fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f)
            )
            TvTextButton(
                onClick = onOpenSettings,
                content = { Text("设置") }
            )
            // Clearing is disabled for an empty queue; the check reads the list given at
            // construction, so a changed queue shows only through a new header instance.
            TvTextButton(
                onClick = onClear,
                content = { Text("清空") },
                enabled = queue.isNotEmpty()
            )
        }
    }
}

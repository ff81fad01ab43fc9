/*
 * Draws the header row of a music section inside a lazy list item. The row holds a back button,
 * the section title, and buttons for the play queue and refresh. The caller supplies all three
 * actions as callbacks. The row keeps no state of its own and only forwards clicks.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.QueueMusic
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton

/**
 * As a LazyItemScope extension, this must be called from inside an item block.
 */
@Composable
private fun LazyItemScope.SectionHeader(
    section: EmbyMusicSection,
    onGoBack: () -> Unit,
    onOpenQueue: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The Start arrangement leaves the spacing to the weighted title rather than spreading the
    // children apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvIconButton(onClick = onGoBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "返回",
                tint = HDSkyText,
            )
        }
        // The search section shows a fixed search-results title in place of its label. weight(1f)
        // lets the title take the free width, which pushes the queue and refresh buttons to the
        // right edge.
        Text(
            text = if (section == EmbyMusicSection.SEARCH) "搜索结果" else section.label,
            modifier = Modifier.weight(1f),
            color = HDSkyText,
            fontSize = 21.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        TvIconButton(onClick = onOpenQueue) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.QueueMusic,
                contentDescription = "播放队列",
                tint = HDSkyText,
            )
        }
        TvIconButton(onClick = onRefresh) {
            Icon(
                imageVector = Icons.Outlined.Refresh,
                contentDescription = "刷新",
                tint = HDSkyText,
            )
        }
    }
}

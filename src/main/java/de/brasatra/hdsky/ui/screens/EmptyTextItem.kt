/*
 * Adds one muted, padded text row to a lazy list to mark a section with nothing to show.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.ui.HDSkyMuted

private fun LazyListScope.EmptyTextItem(section: EmbyMusicSection) {
    // This is one item with no key. The text switches on SEARCH only, so every other section
    // shares the same message.
    item {
        Text(
            text = if (section == EmbyMusicSection.SEARCH) "没有匹配的音乐内容" else "这个分类暂时没有内容",
            modifier = Modifier.padding(16.dp),
            color = HDSkyMuted,
            fontSize = 13.sp,
        )
    }
}

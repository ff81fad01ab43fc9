/*
 * Draws one lyric row of a lazy list, taking its text from items at the given index and styling it
 * by whether that index is the active one.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyLyricLine
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText

/**
 * activeLyricIndex is compared with each row index, so a value that matches no row, such as -1,
 * leaves every line in the normal style.
 */
internal class LyricLineItemContent(
    private val items: List<EmbyLyricLine>,
    private val activeLyricIndex: Int,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
            // index must lie within items, otherwise the list lookup throws.
            val line = items[index]
            // The active line is drawn larger, bold and highlighted.
            Text(
                line.text,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
                color = if (index == activeLyricIndex) HDSkyCyan else HDSkyText,
                fontSize = if (index == activeLyricIndex) 15.sp else 13.sp,
                fontWeight = if (index == activeLyricIndex) FontWeight.Bold else FontWeight.Normal,
            )
    }
}

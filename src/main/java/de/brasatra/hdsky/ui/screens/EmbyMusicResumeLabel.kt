/*
 * Shows a resume label inside a row: the "continue" prefix followed by the entry's stored playback
 * position, formatted by formatMusicTime.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMusicHistoryEntry
import de.brasatra.hdsky.ui.HDSkyCyan

@Composable
private fun RowScope.EmbyMusicResumeLabel(entry: EmbyMusicHistoryEntry) {
    Text(text = "继续 ${formatMusicTime(entry.positionMs)}", color = HDSkyCyan, fontSize = 11.sp)
}

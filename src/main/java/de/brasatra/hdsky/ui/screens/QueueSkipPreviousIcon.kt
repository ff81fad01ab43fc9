/*
 * Draws the skip-previous icon with the "上一首" (previous track) screen-reader label and HDSkyText
 * tint. Any click behaviour must come from the caller.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyText

@Composable
internal fun QueueSkipPreviousIcon() {
    Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首", tint = HDSkyText)
}

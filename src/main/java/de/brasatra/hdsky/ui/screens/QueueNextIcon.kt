/*
 * Draws the next-track icon with the "下一首" (next track) screen-reader label and HDSkyText tint. It
 * has no click handling of its own.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NextPlan
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyText

@Composable
internal fun QueueNextIcon() {
    Icon(Icons.Filled.NextPlan, contentDescription = "下一首", tint = HDSkyText)
}

/*
 * Draws a delete icon with the "移除" (remove) screen-reader label. It is tinted HDSkyMuted rather
 * than the main text colour.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyMuted

@Composable
internal fun QueueRemoveIcon() {
    Icon(Icons.Filled.Delete, contentDescription = "移除", tint = HDSkyMuted)
}

/*
 * Defines one fixed RowScope composable that shows a play icon followed by a "play all" label,
 * both tinted with the background colour.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyBackground

internal val MusicDetailsPlayAllContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.PlayArrow,
        contentDescription = null,
        tint = HDSkyBackground
    )
    Text("播放全部", color = HDSkyBackground)
}

/*
 * Fills a row content slot with a repeat icon and a small label for the current repeat mode, both
 * highlighted unless the mode is OFF.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMusicRepeatMode
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted

private class QueueRepeatButtonLambda(private val repeatMode: EmbyMusicRepeatMode) :
    @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(p1: RowScope) {
        // Only OFF is muted; every other repeat mode shares the cyan highlight, and the label from
        // repeatModeLabel tells them apart.
        Icon(
            imageVector = Icons.Filled.Repeat,
            contentDescription = null,
            tint = if (repeatMode == EmbyMusicRepeatMode.OFF) HDSkyMuted else HDSkyCyan
        )
        Text(
            repeatModeLabel(repeatMode),
            color = if (repeatMode == EmbyMusicRepeatMode.OFF) HDSkyMuted else HDSkyCyan,
            fontSize = 11.sp
        )
    }
}

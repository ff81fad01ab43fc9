/*
 * Labels a playlist button inside a row with the playlist's name, drawn as text stretched to the
 * full available width.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier

import de.brasatra.hdsky.model.EmbyMediaItem

internal class PlaylistButtonLabel(
    private val playlist: EmbyMediaItem,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.RowScope) {
                Text(playlist.name, modifier = Modifier.fillMaxWidth())
    }
}

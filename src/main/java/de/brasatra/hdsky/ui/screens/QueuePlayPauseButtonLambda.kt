/*
 * Fills a row content slot with an icon and a label naming the next action: pause while playing,
 * play otherwise.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class QueuePlayPauseButtonLambda(private val isPlaying: Boolean) :
    @Composable (RowScope.() -> Unit) {

    @Composable
    override fun invoke(p1: RowScope) {
        // The icon has no content description because the Text beside it already carries the
        // label.
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = null
        )
        Text(if (isPlaying) "暂停" else "播放")
    }
}

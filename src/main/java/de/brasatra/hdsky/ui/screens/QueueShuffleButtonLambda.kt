/*
 * Fills a row content slot with a shuffle icon and a small fixed label, both cyan while shuffle is
 * on and muted while it is off.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted

private class QueueShuffleButtonLambda(private val shuffleEnabled: Boolean) :
    @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(p1: RowScope) {
        // No content description here, as the Text that follows labels the control.
        Icon(
            Icons.Filled.Shuffle,
            contentDescription = null,
            tint = if (shuffleEnabled) HDSkyCyan else HDSkyMuted
        )
        Text("随机", color = if (shuffleEnabled) HDSkyCyan else HDSkyMuted, fontSize = 11.sp)
    }
}

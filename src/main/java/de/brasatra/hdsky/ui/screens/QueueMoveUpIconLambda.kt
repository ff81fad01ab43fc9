/*
 * Draws the up-arrow icon of a queue row, dimmed when the row cannot move up.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

private class QueueMoveUpIconLambda(private val canMoveUp: Boolean ) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A false canMoveUp swaps only the tint to muted; the icon still shows.
        Icon(Icons.Filled.KeyboardArrowUp, "上移", tint = if (canMoveUp) HDSkyText else HDSkyMuted)
    }
}

/*
 * Draws the down-arrow icon of a queue row, dimmed when the row cannot move down.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

private class QueueMoveDownIconLambda(private val canMoveDown: Boolean) :
    @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Only the tint changes with canMoveDown; the icon and its content description stay fixed.
        Icon(Icons.Filled.KeyboardArrowDown, "下移", tint = if (canMoveDown) HDSkyText else HDSkyMuted)
    }

}

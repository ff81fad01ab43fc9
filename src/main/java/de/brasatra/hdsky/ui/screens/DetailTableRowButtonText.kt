/*
 * Chooses a table-row button's label and color from three flags, taking the first matching branch.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyMuted

private class DetailTableRowButtonText(
    private val busy: Boolean,
    private val canJoin: Boolean,
    private val alreadyJoined: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        val text = when {
            busy && canJoin -> "报名中…"
            alreadyJoined -> "进入牌局"
            canJoin -> "报名"
            else -> "报名关闭"
        }
        // The color is muted when busy or when the row can't be joined: busy, not canJoin and
        // alreadyJoined shows 进入牌局, but muted.
        val color = if (busy || (!canJoin && !alreadyJoined)) HDSkyMuted else HDSkyBackground
        Text(text, color = color)
    }
}

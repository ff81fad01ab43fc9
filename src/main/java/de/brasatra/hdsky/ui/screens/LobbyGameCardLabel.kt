/*
 * Supplies a button-label slot for lobby game cards: table games show 进入 and other games show 开始,
 * at 12sp in HDSkyBackground.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyBackground

private fun LobbyGameCardLabel(tableGame: Boolean) = @Composable { _: RowScope ->
    Text(if (tableGame) "进入" else "开始", color = HDSkyBackground, fontSize = 12.sp)
}

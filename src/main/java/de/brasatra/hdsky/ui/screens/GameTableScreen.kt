package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

@Composable
internal fun RowScope.GameTableWordColumnHeader() {
    Text("台词", color = HDSkyText)
}

/**
 * Placeholder text shown while the table state is being synced.
 */
@Composable
internal fun GameTableSyncingMessage() {
    Text("正在同步牌面、座位与当前操作…", modifier = Modifier.padding(15.dp), color = HDSkyMuted)
}

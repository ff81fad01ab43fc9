/*
 * Provides three ready-made row bodies, each an icon followed by an 11sp label, for the sort, done
 * and reset entries. Their RowScope receiver means they can only be invoked inside Row-like
 * content, such as a button's content slot. The sort entry keeps the surrounding content colour.
 * The done entry is tinted with HDSkyBackground and the reset entry with HDSkyMuted.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyMuted

internal val sortOptionContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Reorder,
        contentDescription = "编辑排序",
        modifier = Modifier.size(15.dp)
    )
    Text("排序", fontSize = 11.sp)
}

internal val doneOptionContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Check,
        contentDescription = "完成",
        modifier = Modifier.size(15.dp),
        tint = HDSkyBackground
    )
    Text("完成", fontSize = 11.sp, color = HDSkyBackground)
}

/**
 * The reset icon is drawn at 16dp, one step larger than the 15dp icons of the other two entries.
 */
internal val resetOptionContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Restore,
        contentDescription = "恢复默认",
        modifier = Modifier.size(16.dp),
        tint = HDSkyMuted
    )
    Text("默认", fontSize = 11.sp, color = HDSkyMuted)
}

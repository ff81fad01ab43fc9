/*
 * Defines one fixed RowScope composable that places a cyan playlist-add icon beside a small 11 sp
 * "add to list" label.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyCyan

internal val MusicDetailsAddToListContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PlaylistAdd, contentDescription = null, tint = HDSkyCyan)
    Text("加入列表", color = HDSkyCyan, fontSize = 11.sp)
}

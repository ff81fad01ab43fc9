/*
 * Uses the same Refresh glyph and tint as RefreshTrackerIcon; only the accessibility description
 * differs, naming connected users instead.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan
import kotlin.Unit

/**
 * No Modifier is passed, so Icon keeps its default size.
 */
internal val RefreshUsersIcon: @Composable () -> Unit = { Icon(Icons.Filled.Refresh, "刷新连接用户", tint = HDSkyCyan) }

/*
 * Supplies a composable that draws the Material Refresh icon tinted HDSkyCyan, described as
 * refreshing the tracker for accessibility.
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
internal val RefreshTrackerIcon: @Composable () -> Unit = { Icon(Icons.Filled.Refresh, "刷新 Tracker", tint = HDSkyCyan) }

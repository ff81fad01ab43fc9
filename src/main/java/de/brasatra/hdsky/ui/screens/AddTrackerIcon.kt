/*
 * Supplies a no-argument composable that draws the Material filled Add icon tinted HDSkyCyan, for
 * icon slots.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan
import kotlin.Unit

/**
 * No Modifier is passed, so Icon keeps its default size.
 */
internal val AddTrackerIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, "添加 Tracker", tint = HDSkyCyan) }

/*
 * Draws a back-arrow icon with the "返回" (back) screen-reader label, tinted HDSkyText. Navigation
 * on click is left to the caller.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyText

@Composable
internal fun SettingsBackIcon() {
    Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = HDSkyText)
}

/*
 * Draws a clear icon for a filter field, tinted with the muted color.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyMuted

private class FilterClearIcon(
    private val label: String,
) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = "清空$label",
            tint = HDSkyMuted,
        )
    }
}

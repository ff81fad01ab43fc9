/*
 * Draws the format group's expand or collapse arrow in the app's cyan tint. It reads the same
 * expanded state that the click actions flip, so Compose redraws the arrow after each toggle.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.ui.HDSkyCyan

private class FormatGroupExpandIcon(private val expanded: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // When the group is expanded, the icon shows the collapse arrow. The accessibility
        // description switches with the icon.
        Icon(
            imageVector = if (expanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = if (expanded.value) "收起格式分组" else "展开格式分组",
            tint = HDSkyCyan
        )
    }
}

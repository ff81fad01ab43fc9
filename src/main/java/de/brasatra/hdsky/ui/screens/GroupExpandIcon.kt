/*
 * Renders a group's expand or collapse arrow from a plain Boolean. The arrow changes only when the
 * caller builds the icon with a new value.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan

private class GroupExpandIcon(private val expanded: Boolean) {
    @Composable
    fun Content() {
        // When the group is expanded, the icon shows the collapse arrow. The accessibility
        // description changes along with it.
        Icon(
            imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = if (expanded) "收起分集" else "展开分集",
            tint = HDSkyCyan
        )
    }
}

/*
 * Draws the select-all toggle icon for the current list in the cyan tint.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan

internal class SelectAllIcon(private val allSelected: Boolean) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (allSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            contentDescription = "全选当前列表",
            tint = HDSkyCyan
        )
    }
}

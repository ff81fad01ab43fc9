/*
 * Draws the inside of a dropdown field as one row: the label and value joined by a full-width
 * colon, then a trailing drop-down arrow.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.brasatra.hdsky.ui.HDSkyText

private class DropdownFieldContent(
    private val label: String,
    private val value: String,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = "$label：$value",
            modifier = Modifier.weight(1f),
            color = HDSkyText,
        )
        // The arrow is decorative, so it has no content description.
        Icon(imageVector = Icons.Filled.ArrowDropDown, contentDescription = null)
    }
}

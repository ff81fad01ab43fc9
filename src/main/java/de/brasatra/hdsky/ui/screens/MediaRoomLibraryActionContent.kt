/*
 * Draws a library action label followed by a small forward arrow, both tinted HDSkyCyan, inside
 * the caller's row.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyCyan

@Composable
private fun RowScope.MediaRoomLibraryActionContent(actionLabel: String) {
    Text(actionLabel, color = HDSkyCyan)
    // The icon has no content description because the label text beside it already names the
    // action.
    Icon(
        imageVector = Icons.Filled.ArrowForward,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = HDSkyCyan,
    )
}

/*
 * Supplies a copy icon as a composable lambda, so a row can take it as ready-made content. The
 * label only changes the accessibility description.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyCyan

private class CopyableRowIcon(private val label: String) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Icon(
            imageVector = Icons.Filled.ContentCopy,
            contentDescription = "复制$label",
            modifier = Modifier.size(17.dp),
            tint = HDSkyCyan,
        )
    }
}

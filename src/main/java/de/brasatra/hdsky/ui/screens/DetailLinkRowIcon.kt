/*
 * Draws a 17 dp cyan trailing icon for a link row: an open-in-new icon when isUrl is set and a
 * copy icon otherwise.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyCyan

private class DetailLinkRowIcon(private val isUrl: Boolean) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Icon(
            imageVector = if (isUrl) Icons.Filled.OpenInNew else Icons.Filled.ContentCopy,
            contentDescription = if (isUrl) "打开注释" else "复制注释",
            modifier = Modifier.size(17.dp),
            tint = HDSkyCyan,
        )
    }
}

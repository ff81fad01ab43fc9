/*
 * Shows the cast-discovery status slot: a small spinner while DLNA discovery runs, and a cyan
 * refresh icon otherwise. The State is read inside invoke, so the slot recomposes whenever the
 * cast UI state changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.cast.EmbyCastUiState
import de.brasatra.hdsky.ui.HDSkyCyan

private class CastDiscoveryIndicator(
    private val state: State<EmbyCastUiState>,
) {
    @Composable
    operator fun invoke() {
        // Only dlnaDiscovering picks the branch. The 20dp size and 2dp stroke keep the spinner
        // small enough to sit where the icon would be.
        if (state.value.dlnaDiscovering) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "重新搜索 DLNA 设备",
                tint = HDSkyCyan,
            )
        }
    }
}

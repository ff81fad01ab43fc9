/*
 * Row-scoped composable showing the Chinese word for cancel in HDSkyMuted, unlike the other cancel
 * label here, which sets no color.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyMuted

internal val playbackCacheCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "取消",
        color = HDSkyMuted,
    )
}

/*
 * Row-scoped composable showing the Chinese word for apply, with its text drawn in the
 * HDSkyBackground color.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyBackground

internal val playbackCacheApplyLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "应用",
        color = HDSkyBackground,
    )
}

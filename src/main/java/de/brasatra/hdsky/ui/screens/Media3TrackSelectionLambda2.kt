/*
 * Row-scoped composable showing the Chinese word for close in HDSkyMuted; its RowScope receiver
 * means it can only be invoked inside a row scope.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyMuted

internal val trackSelectionCloseLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "关闭",
        color = HDSkyMuted,
    )
}

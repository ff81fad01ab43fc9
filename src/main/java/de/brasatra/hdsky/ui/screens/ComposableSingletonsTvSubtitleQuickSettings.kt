/*
 * Row-scoped text for restoring the subtitle size and position defaults, shared as one top-level
 * instance.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TvSubtitleRestoreDefaultsLabel: @Composable RowScope.() -> Unit = {
    Text("恢复字幕默认大小与位置")
}

/*
 * Row-scoped composable showing the Chinese label for loading an external subtitle file, with its
 * text colored HDSkyCyan.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan

internal val loadExternalSubtitleFileLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "加载外挂字幕文件",
        color = HDSkyCyan,
    )
}

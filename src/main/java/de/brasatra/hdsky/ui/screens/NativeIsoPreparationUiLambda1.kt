/*
 * Row-scoped composable showing the Chinese word for cancel, with no explicit color.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val nativeIsoCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

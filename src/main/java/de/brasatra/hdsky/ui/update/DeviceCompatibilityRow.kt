/*
 * Holds a reusable row-scoped Compose label showing the text 关闭 (close).
 */
package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val lambda1: @Composable RowScope.() -> Unit = { Text("关闭") }

package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label here is one shared instance with a RowScope receiver for row-scoped content.
 */
private val downloadRetryLabel: @Composable RowScope.() -> Unit = {
    Text("下载 / 重试")
}

private val collapseLabel: @Composable RowScope.() -> Unit = {
    Text("收起")
}

private val laterLabel: @Composable RowScope.() -> Unit = {
    Text("稍后")
}

package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As a top-level value, every use shares this one lambda instance.
 */
internal val doneButtonText: @Composable RowScope.() -> Unit = {
    Text("完成")
}

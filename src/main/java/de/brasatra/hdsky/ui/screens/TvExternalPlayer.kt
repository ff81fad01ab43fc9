package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this serve as the content of a row-scoped slot.
 */
private val backLabel: @Composable RowScope.() -> Unit = {
    Text("返回")
}

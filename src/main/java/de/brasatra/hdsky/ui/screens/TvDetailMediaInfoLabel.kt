/*
 * Defines a RowScope button-content slot showing the "媒体信息" label.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val mediaInfoLabel: @Composable RowScope.() -> Unit = {
    Text("媒体信息")
}

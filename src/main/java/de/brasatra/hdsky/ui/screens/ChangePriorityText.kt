/*
 * Provides a RowScope composable label for button content that shows the change-priority text.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlin.Unit

internal val ChangePriorityText: @Composable RowScope.() -> Unit = { Text("更改优先级") }

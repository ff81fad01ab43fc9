/*
 * Provides a RowScope composable label for button content that shows the recheck text.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlin.Unit

internal val RecheckText: @Composable RowScope.() -> Unit = { Text("重新校验") }

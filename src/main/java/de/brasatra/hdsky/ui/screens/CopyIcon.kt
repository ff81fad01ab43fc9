/*
 * Supplies a composable that draws the Material ContentCopy icon tinted HDSkyCyan, with the copy
 * label as its accessibility description.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyCyan
import kotlin.Unit

/**
 * The fixed 17.dp size replaces Icon's default 24.dp size.
 */
internal val CopyIcon: @Composable () -> Unit = { Icon(Icons.Filled.ContentCopy, "复制", Modifier.size(17.dp), tint = HDSkyCyan) }

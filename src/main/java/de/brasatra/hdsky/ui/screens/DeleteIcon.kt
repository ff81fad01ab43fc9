/*
 * Supplies a composable that draws the Material Delete icon in the HDSkyDanger tint, with delete
 * as its accessibility description.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyDanger
import kotlin.Unit

/**
 * Uses the same 17.dp size as CopyIcon and EditIcon instead of Icon's 24.dp default.
 */
internal val DeleteIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, "删除", Modifier.size(17.dp), tint = HDSkyDanger) }

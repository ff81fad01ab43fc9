/*
 * Supplies a composable that draws the Material Edit icon in the HDSkyText tint, with edit as its
 * accessibility description.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyText
import kotlin.Unit

/**
 * At 17.dp it matches the size of CopyIcon and DeleteIcon.
 */
internal val EditIcon: @Composable () -> Unit = { Icon(Icons.Filled.Edit, "编辑", Modifier.size(17.dp), tint = HDSkyText) }

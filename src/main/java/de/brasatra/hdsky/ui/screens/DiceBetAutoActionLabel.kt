/*
 * Renders a given auto-action string as a single 11sp text in the HDSkyBackground color, usable
 * only inside a Row scope.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.ui.HDSkyBackground

@Composable
private fun RowScope.DiceBetAutoActionLabel(autoActionText: String) {
    Text(autoActionText, color = HDSkyBackground, fontSize = 11.sp)
}

/*
 * Defines one fixed composable that draws a back-arrow icon in the theme text colour, with a
 * content description that screen readers announce.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyText

internal val MusicDetailsBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "返回",
        tint = HDSkyText
    )
}

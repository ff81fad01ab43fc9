/*
 * Defines one fixed composable that draws a download icon in the theme text colour, described for
 * accessibility as an offline download.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyText

internal val MusicDetailsDownloadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Download,
        contentDescription = "离线下载",
        tint = HDSkyText
    )
}

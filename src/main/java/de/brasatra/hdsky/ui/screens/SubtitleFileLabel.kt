/*
 * Renders a subtitle file's one-line label from its name, upper-cased format and size.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.data.PublicSubtitleFile

private class SubtitleFileLabel(
    private val file: PublicSubtitleFile,
) {
    @Composable
    private fun RowScope.Label() {
        // Integer division truncates, so 1500 bytes shows as 1 KB.
        Text(
            "${file.name} · ${file.format.uppercase()} · ${file.size / 1024} KB",
        )
    }
}

/*
 * Renders the origin label of a resume row's source as plain text inside a RowScope content slot.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.data.TvEmbyResume

private class ResumeAlternateLabel(private val row: TvEmbyResume) {
    @Composable
    operator fun RowScope.invoke() {
        Text(row.source.origin.label)
    }
}

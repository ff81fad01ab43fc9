/*
 * Draws a section's label as small padded text in the app text colour. It serves as the content of
 * the section tile.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.ui.HDSkyText

private class SectionLabelContent(
    private val section: EmbyMusicSection,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 13 dp horizontal and 9 dp vertical padding set the space between the label and the
        // tile border.
        Text(
            section.label,
            modifier = Modifier.padding(horizontal = 13.dp, vertical = 9.dp),
            color = HDSkyText,
            fontSize = 12.sp,
        )
    }
}

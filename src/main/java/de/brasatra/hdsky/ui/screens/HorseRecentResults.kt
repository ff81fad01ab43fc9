/*
 * Draws a section title followed by the horse's recent result strings in muted text.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionTitle

internal class HorseRecentResults(
    private val horse: HorseSnapshot
) {
    @Composable
    fun Content() {
        SectionTitle("\u517b\u9a6c\u8d5b\u5386\u53f2\u7ed3\u7b97")
        // Only the first five entries are shown; a shorter list shows all of its entries, and an
        // empty one leaves just the title.
        horse.recent.take(5).forEach { text ->
            Text(text = text, color = HDSkyMuted)
        }
    }
}

/*
 * Renders one music section as a rounded panel tile with a border. Clicking the tile through the
 * TV click modifier opens the section, and SectionLabelContent draws the label inside it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.tv.tvClickable

private class MusicSectionItemContent(
    private val items: List<EmbyMusicSection>,
    private val onOpenSection: (EmbyMusicSection) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val section = items[index]
        // The action is keyed on the callback and the section, so the same object is reused across
        // recompositions until one of them changes.
        val onClick = remember(onOpenSection, section) { EmbyMusicSectionOpenAction(onOpenSection, section) }
        Surface(
            color = HDSkyPanel,
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, HDSkyLine),
            modifier = Modifier.tvClickable(onClick = onClick),
            content = SectionLabelContent(section),
        )
    }
}

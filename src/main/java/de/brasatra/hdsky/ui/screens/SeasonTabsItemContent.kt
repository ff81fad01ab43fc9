/*
 * Renders one season tab for a lazy list. Invoke looks up the season at the given index, draws it
 * as a rounded surface and reports a click through onSelectSeason. The tab whose id equals
 * selectedId is filled cyan, with background-colored text and no border. Every other tab uses the
 * panel color, a 1dp line border and the normal text color.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.tvClickable

class SeasonTabsItemContent(
    private val items: List<EmbySeason>,
    private val selectedId: String?,
    private val onSelectSeason: (EmbySeason) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws before anything is drawn.
        val season = items[index]
        Surface(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .tvClickable {
                    // The captured season is passed on, not the index, so the caller gets the
                    // season object itself.
                    onSelectSeason(season)
                },
            shape = RoundedCornerShape(12.dp),
            color = if (season.id == selectedId) HDSkyCyan else HDSkyPanel,
            border = if (season.id == selectedId) null else BorderStroke(1.dp, HDSkyLine),
        ) {
            // A blank or whitespace-only name falls back to a label built from indexNumber; for
            // example, indexNumber 2 gives "第 2 季".
            Text(
                text = season.name.ifBlank { "第 ${season.indexNumber} 季" },
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                color = if (season.id == selectedId) HDSkyBackground else HDSkyText,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

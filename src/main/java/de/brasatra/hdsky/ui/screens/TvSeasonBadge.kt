/*
 * Draws a small dark, rounded label with an item's season count, computed from its catalog season
 * numbers; the caller positions it through the modifier.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * 季数角标：仅多季系列显示；正季号去重后不超过 1 个时不渲染。
 */
@Composable
fun TvSeasonBadge(
    item: EmbyMediaItem,
    modifier: Modifier = Modifier
) {
    // Zero and negative numbers are dropped and duplicates collapse, so [0, 1, 1, 2] yields a
    // count of 2.
    val seasonCount = item.catalogSeasonNumbers.filter { it > 0 }.distinct().size
    // Returning early emits no composable at all, so the modifier is never applied.
    if (seasonCount <= 1) return

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = Color.Black.copy(alpha = 0.75f),
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null
    ) {
        // The label is the count followed by the season unit, e.g. "3 季".
        Text(
            text = "$seasonCount 季",
            modifier = Modifier.padding(
                horizontal = 7.dp,
                vertical = 3.dp
            ),
            fontSize = 11.sp
        )
    }
}

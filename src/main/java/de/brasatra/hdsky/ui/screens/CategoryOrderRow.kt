/*
 * Draws one row of a category reordering list: its one-based position, the category name, and up
 * and down buttons that move the category one place in the shared draft list. Each move copies
 * draft.value, shifts one entry and assigns the new list back, so every reader of the draft state
 * sees the new order. Moves act on index, not on category, so index must be the category's current
 * position in draft.value.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.SiteResourceCategory
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton

@Composable
internal fun CategoryOrderRow(
    index: Int,
    category: SiteResourceCategory,
    draft: MutableState<List<SiteResourceCategory>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Reorder, null, Modifier.size(18.dp), tint = HDSkyCyan)
        // Shows the position one-based, so index 0 reads "1".
        Text("${index + 1}", Modifier.padding(horizontal = 8.dp), color = HDSkyMuted, fontSize = 11.sp)
        Text(category.name, Modifier.weight(1f), color = HDSkyText, fontSize = 12.sp)
        // Keyed on index and draft so the lambda is rebuilt when this row's position changes; a
        // stale lambda would keep moving the old index.
        val moveUp = remember(index, draft) {
            {
                // Repeats the button's enabled check, so the first row never moves up.
                if (index > 0) {
                    val list = draft.value.toMutableList()
                    // Remove then reinsert one slot earlier: for index 2 the entry lands at 1 and
                    // the former entry at 1 shifts to 2.
                    val moved = list.removeAt(index)
                    list.add(index - 1, moved)
                    draft.value = list
                }
            }
        }
        TvIconButton(moveUp, Modifier.size(34.dp), enabled = index > 0) {
            Icon(Icons.Filled.KeyboardArrowUp, "上移", tint = if (index > 0) HDSkyText else HDSkyLine)
        }
        // lastIndex is -1 for an empty list, so canDown is false there as well as on the last row.
        val canDown = index < draft.value.lastIndex
        val moveDown = remember(index, draft) {
            {
                // Reads draft.value at click time rather than the canDown captured during
                // composition.
                if (index < draft.value.lastIndex) {
                    val list = draft.value.toMutableList()
                    val moved = list.removeAt(index)
                    list.add(index + 1, moved)
                    draft.value = list
                }
            }
        }
        TvIconButton(moveDown, Modifier.size(34.dp), enabled = canDown) {
            Icon(Icons.Filled.KeyboardArrowDown, "下移", tint = if (canDown) HDSkyText else HDSkyLine)
        }
    }
}

/*
 * Shows a modal dialog for editing a copy of an EmbyLibraryFilter and handing it back to the
 * caller. The dialog keeps a local draft. Each of the four switch rows replaces the draft with a
 * copy that changes one boolean. Only the apply button passes the draft to onApply, while cancel
 * calls onDismiss and leaves the draft unused. FilterSwitch lays out one labelled TvSwitch row.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvDialog
import de.brasatra.hdsky.ui.tv.TvSwitch
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
fun EmbyLibraryFilterDialog(
    filter: EmbyLibraryFilter,
    onApply: (EmbyLibraryFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on filter, so a different filter from the caller resets the draft to it, while
    // unchanged input keeps edits across recompositions. For example, toggling favoritesOnly and
    // then receiving a new filter from the parent drops that toggle.
    var draft by remember(filter) { mutableStateOf(filter) }
    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("影视筛选", color = HDSkyText, fontSize = 19.sp)
                Text("筛选只改变媒体库展示，不会触碰当前播放会话。", color = HDSkyMuted, fontSize = 11.sp)
                // Each switch writes through copy, which keeps the other three flags as they are,
                // so the filter passed in is never changed in place.
                FilterSwitch("仅看收藏", draft.favoritesOnly) { draft = draft.copy(favoritesOnly = it) }
                FilterSwitch("仅看未观看", draft.unwatchedOnly) { draft = draft.copy(unwatchedOnly = it) }
                FilterSwitch("仅看 HDR / 杜比视界", draft.hdrOnly) { draft = draft.copy(hdrOnly = it) }
                FilterSwitch("仅看 UHD / 4K", draft.ultraHdOnly) { draft = draft.copy(ultraHdOnly = it) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Cancel reuses the same callback given to TvDialog, so the draft is dropped
                    // without reaching onApply.
                    TvTextButton(onClick = onDismiss) { Text("取消") }
                    TvButton(
                        onClick = { onApply(draft) },
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    ) { Text("应用") }
                }
            }
        }
    }
}

@Composable
private fun FilterSwitch(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all remaining width, which pushes the switch to the row's
        // end.
        Text(title, modifier = Modifier.weight(1f), color = HDSkyText, fontSize = 13.sp)
        TvSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/*
 * Edits an ordered list of library sections, each a key, a label and a visibility flag, kept in
 * local Compose state seeded from the initial list. The arrow buttons move a row up or down, and
 * the toggle flips its visibility. Save passes a key-to-visibility map to the suspend callback,
 * run on a coroutine scope tied to the composition. While a save runs, every button and dismissal
 * is disabled. A failed save shows an error line and keeps the edits.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Reorder, hide and reveal library sections. */
@Composable
fun TvMultiLayoutDialog(
    initial: List<Triple<String, String, Boolean>>,
    onDismiss: () -> Unit,
    onSave: suspend (Map<String, Boolean>) -> Unit
) {
    // The list is remembered once from initial, so a later change to the initial argument does not
    // reset the user's edits.
    var rows by remember { mutableStateOf(initial) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    fun move(from: Int, to: Int) {
        // Only the target is checked against the list bounds; for example, move(0, -1) returns
        // with no change.
        if (to !in rows.indices) return
        // A new list is built instead of mutating the old one, so the state assignment triggers
        // recomposition; moving index 2 to 1 turns [A, B, C] into [A, C, B].
        rows = rows.toMutableList().also {
            val row = it.removeAt(from)
            it.add(to, row)
        }
    }

    TvDialog(onDismiss = { if (!saving) onDismiss() }) {
        Surface {
            Column(Modifier.width(690.dp).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("媒体库布局")
                LazyColumn(Modifier.heightIn(max = 340.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Keying by first keeps each row's identity across reorders, so keys must be
                    // unique, since LazyColumn rejects duplicate keys.
                    itemsIndexed(rows, key = { _, row -> row.first }) { index, visibleRow ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Text(visibleRow.second, Modifier.weight(1f).padding(vertical = 12.dp), maxLines = 2)
                            TvButton(
                                onClick = { move(index, index - 1) },
                                enabled = !saving && index > 0
                            ) { Text("↑") }
                            TvButton(
                                onClick = { move(index, index + 1) },
                                enabled = !saving && index < rows.lastIndex
                            ) { Text("↓") }
                            // A hidden row can always be shown, but a visible row can be hidden
                            // only while more than one row is visible, so editing never hides the
                            // last visible section.
                            TvButton(
                                onClick = { rows = rows.map { if (it.first == visibleRow.first) it.copy(third = !it.third) else it } },
                                enabled = !saving && (!visibleRow.third || rows.count { it.third } > 1)
                            ) { Text(if (visibleRow.third) "隐藏" else "显示") }
                        }
                    }
                }
                if (error) Text("同步失败，当前编辑已保留，请重试。")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Save stays disabled until at least one row is visible.
                    TvButton(
                        onClick = {
                            saving = true
                            error = false
                            scope.launch {
                                // associate keeps the rows' order in the resulting map, so the map
                                // carries the new order as well as visibility. Cancellation is
                                // rethrown so it is not reported as a sync failure, and finally
                                // clears saving in every case.
                                try { onSave(rows.associate { it.first to it.third }) }
                                catch (e: CancellationException) { throw e }
                                catch (_: Exception) { error = true }
                                finally { saving = false }
                            }
                        },
                        enabled = !saving && rows.any { it.third }
                    ) { Text(if (saving) "正在同步…" else "保存") }
                    // Cancel discards the edits, because rows leaves this composable only through
                    // onSave.
                    TvButton(onClick = onDismiss, enabled = !saving) { Text("取消") }
                }
            }
        }
    }
}

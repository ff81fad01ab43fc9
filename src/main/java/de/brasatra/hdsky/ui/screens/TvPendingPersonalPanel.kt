/*
 * Shows a bottom-left button counting pending personal-status actions; pressing it opens a dialog
 * to retry or undo the first action. The open flag is remembered local state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.TvPendingPersonalAction
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
fun TvPendingPersonalPanel(actions: List<TvPendingPersonalAction>) {
    // Returning early on an empty list also keeps actions.first() below from throwing.
    if (actions.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
        TvTextButton(onClick = { open = true }, modifier = Modifier.padding(16.dp)) {
            Text("${actions.size} 项状态待处理")
        }
    }
    // The dialog offers only the first action: with three pending, the button reads 3, but retry
    // or undo affects just one.
    val action = actions.first()
    // Both dialog buttons close it before calling retry or undo.
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TvTextButton(onClick = { open = false; action.retry() }) { Text("重试") } },
            dismissButton = { TvTextButton(onClick = { open = false; action.undo() }) { Text("撤回") } },
            title = { Text("个人状态待处理") },
            text = { Text(action.label) },
        )
    }
}

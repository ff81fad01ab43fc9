/*
 * Three Compose dialogs for Qb torrent tools: one edits or adds a tracker URL, one confirms
 * deleting a tracker, and one picks a file priority. Each dialog keeps only its own local edit
 * state. Results reach the caller only through onConfirm, and the cancel button or a dismiss
 * request calls onDismiss.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvRadioButton
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
internal fun QbTrackerEditorDialog(
    title: String,
    initialUrl: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keyed on initialUrl, so passing a different initial URL resets the field, while typed edits
    // survive ordinary recompositions.
    var url by remember(initialUrl) { mutableStateOf(initialUrl) }

    TvAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TvTextButton(onClick = { if (url.isNotBlank()) onConfirm(url.trim()) }) {
                Text(confirmLabel)
            }
        },
        dismissButton = { TvTextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            TvOutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Tracker 地址") },
                placeholder = { Text("https://tracker.example/announce") },
                minLines = 2,
            )
        },
    )
}

@Composable
internal fun QbTrackerDeleteDialog(
    url: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Confirm passes no argument, so the caller must remember which tracker url this dialog was
    // opened for.
    TvAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TvTextButton(onClick = onConfirm) { Text("删除") } },
        dismissButton = { TvTextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("删除 Tracker") },
        text = {
            Text(
                text = url,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}

@Composable
internal fun QbFilePriorityDialog(
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // Starts at 1, the "正常" option, each time the dialog enters composition. Since it has no key,
    // the choice holds across recompositions.
    var priority by remember { mutableStateOf(1) }
    // Pairs of priority value and label. Only these four integers can reach onConfirm; for
    // example, picking the "高" row sends 6.
    val options = listOf(0 to "不下载", 1 to "正常", 6 to "高", 7 to "最高")

    TvAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TvTextButton(onClick = { onConfirm(priority) }) { Text("应用") } },
        dismissButton = { TvTextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("设置文件优先级") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                options.forEach { (value, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection compares against the single stored priority, so exactly one
                        // button in the list shows as selected.
                        TvRadioButton(selected = priority == value, onClick = { priority = value })
                        Text(label)
                    }
                }
            }
        },
    )
}

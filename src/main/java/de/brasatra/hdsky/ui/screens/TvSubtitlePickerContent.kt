/*
 * Lays out the body of a TV dialog for picking an external subtitle: a title, an online search
 * button, the current folder, a status line, buttons for folder, permission and system picker, a
 * scrollable file list and a cancel button. All state lives in the MutableState holders passed in,
 * which the caller and the action helpers share. While busy is true, every button is disabled and
 * the status line shows a loading text instead of message.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.tv.TvButton
import java.io.File
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TvSubtitlePickerContent(
    online: MutableState<Boolean>,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    item: EmbyMediaItem,
    directory: MutableState<File?>,
    message: MutableState<String>,
    settings: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    systemPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    entries: MutableState<List<File>>,
    scope: CoroutineScope,
    onSelected: (Uri) -> Unit,
) {
    Column(
        modifier = Modifier
            .width(680.dp)
            .heightIn(max = 480.dp)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("选择外挂字幕")
        // The handler is remembered against the online holder, not its value, so it is rebuilt
        // only when a different holder is passed.
        TvButton(
            onClick = remember(online) { onlineAction(online) },
            enabled = !busy.value,
            content = SubtitleSearchLabel(item)
        )
        // When no directory is set, a fixed placeholder label shows instead of a path.
        Text(
            text = directory.value?.absolutePath ?: "存储位置"
        )
        Text(if (busy.value) "正在载入字幕…" else message.value)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TvButton(
                onClick = remember(directory) { directoryAction(directory) },
                enabled = !busy.value,
                content = { Text("选择文件夹") }
            )
            // Unlike the search and folder handlers, this one is not remembered, so a new one is
            // created on each recomposition.
            TvButton(
                onClick = permissionAction(settings, context, permission),
                enabled = !busy.value,
                content = { Text("文件权限") }
            )
            TvButton(
                onClick = systemPickAction(systemPicker, message),
                enabled = !busy.value,
                content = { Text("系统选择") }
            )
        }
        // A weight without fill lets the list shrink to its items but stop at the space left under
        // the 480 dp cap, which keeps the cancel button on screen.
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            lazyListContent(
                directory = directory,
                busy = busy,
                entries = entries,
                scope = scope,
                onSelected = onSelected,
                context = context,
                message = message
            )
        }
        // Cancel is also disabled while busy, so this button cannot close the dialog during
        // loading.
        TvButton(onClick = onDismiss, enabled = !busy.value, content = { Text("取消") })
    }
}

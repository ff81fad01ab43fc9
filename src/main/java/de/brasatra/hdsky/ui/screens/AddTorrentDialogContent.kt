/*
 * Draws the add-torrent form as one scrolling column: title, target downloader, link field, file
 * picker button, save path field, paused switch, and a row with the cancel and add buttons.
 * Nothing is stored here. Every field value and the picked file come in as parameters, and every
 * edit or press goes straight out through its callback. So when both a link and a file are
 * present, the caller's onAdd handler decides what gets sent.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * The add-torrent form: a magnet or torrent URL, or a .torrent file from the picker, the save path
 * (blank keeps the downloader's default) and whether the task starts paused. The caller holds
 * every value.
 */
@Composable
internal fun AddTorrentDialogContent(
    server: DownloaderServer,
    magnet: String,
    uri: Uri?,
    savePath: String,
    paused: Boolean,
    onMagnetChange: (String) -> Unit,
    onSavePathChange: (String) -> Unit,
    onPausedChange: (Boolean) -> Unit,
    onPickFile: () -> Unit,
    onDismiss: () -> Unit,
    onAdd: () -> Unit,
) {
    // The form scrolls when it is taller than the space the dialog gives it, for example with the
    // two-line link field on a short screen; rememberScrollState keeps the offset across
    // recompositions.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("添加种子", color = HDSkyText, fontSize = 23.sp)
        // Names the server the torrent will go to, taken from the server passed in rather than
        // from any field of the form.
        Text("下载器：${server.name}", color = HDSkyMuted, fontSize = 12.sp)
        // Not single-line and at least two lines tall, so long magnet links wrap and stay readable
        // instead of scrolling sideways.
        TvOutlinedTextField(
            value = magnet,
            onValueChange = onMagnetChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("种子链接") },
            placeholder = { Text("magnet:?xt=… 或 http(s) 种子地址") },
            minLines = 2,
        )
        TvOutlinedButton(onClick = onPickFile, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.UploadFile, null)
            Spacer(Modifier.width(6.dp))
            // Only shows whether a file is picked, switching from "choose file" to "selected" once
            // uri is non-null; the file's name is never displayed.
            Text(if (uri == null) "选择文件" else "已选择")
        }
        // The placeholder only hints at where files go when the field is empty, showing the
        // server's default path or a generic default-directory text when that path is blank; it
        // never becomes the value.
        TvOutlinedTextField(
            value = savePath,
            onValueChange = onSavePathChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("保存路径") },
            placeholder = { Text(server.defaultSavePath.ifBlank { "下载器默认目录" }) },
            singleLine = true,
        )
        // The paused flag is not kept here; each toggle goes to onPausedChange and comes back as
        // the paused parameter.
        SwitchRow("添加后暂停", paused, onPausedChange)
        // Arrangement.End packs both buttons against the right edge, cancel first and add last.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TvTextButton(onClick = onDismiss) { Text("取消") }
            // No check for a link or a file happens before this call; that is left to the onAdd
            // handler.
            TvButton(onClick = onAdd) { Text("添加") }
        }
    }
}

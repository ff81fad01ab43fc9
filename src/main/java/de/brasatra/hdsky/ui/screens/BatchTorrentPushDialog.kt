/*
 * Shows a dialog that gathers one set of push options for a batch of site torrents and passes
 * them, with the chosen downloader server, to the caller's onPush callback. All form state lives
 * in remembered Compose state keyed on a string built from the torrent ids, so opening the dialog
 * for a different batch starts again from the defaults. The caller owns the pushing flag: while it
 * is true the dialog cannot be dismissed and both buttons are disabled. The push button never
 * closes the dialog itself; closing is left to the caller.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.tv.TvDialog

@Composable
fun BatchTorrentPushDialog(
    torrents: List<SiteTorrent>,
    servers: List<DownloaderServer>,
    pushing: Boolean,
    onDismiss: () -> Unit,
    onPush: (DownloaderServer, TorrentPushOptions) -> Unit,
) {
    // Collapses the batch into a stable key: torrents with ids 3 and 7 give "3,7". The form state
    // below is keyed on it, so any change to the set or order of ids resets every field.
    val torrentKey = remember(torrents) { torrents.joinToString(",") { it.id.toString() } }
    // Prefer the default downloader, otherwise the first one
    val selectedServerId = remember(torrentKey, servers) {
        // With an empty server list this falls back to an empty id, which matches no server, so
        // selectedServer stays null.
        val defaultServerId = servers.firstOrNull { it.isDefault }?.id ?: servers.firstOrNull()?.id.orEmpty()
        // Unlike the other fields, the selection is also reset when the servers list changes,
        // which discards a manual pick.
        mutableStateOf(defaultServerId)
    }
    val menuExpanded = remember { mutableStateOf(false) }
    val savePath = remember(torrentKey) { mutableStateOf("") }
    // Pre-fills the category from the first torrent only; a category of "未分类" is treated as having
    // none and leaves the field empty.
    val category = remember(torrentKey) {
        mutableStateOf(
            torrents.firstOrNull()
                ?.category
                ?.takeUnless { it == "未分类" }
                .orEmpty(),
        )
    }
    val tags = remember(torrentKey) { mutableStateOf("") }
    // Limits start as the text "0"; the error message below calls 0 "no limit".
    val downloadLimit = remember(torrentKey) { mutableStateOf("0") }
    val uploadLimit = remember(torrentKey) { mutableStateOf("0") }
    val paused = remember(torrentKey) { mutableStateOf(false) }
    val validationError = remember(torrentKey) { mutableStateOf("") }
    // Looked up again on every recomposition. If the selected id is no longer in the list, this is
    // null and the button shows the placeholder label.
    val selectedServer = servers.firstOrNull { it.id == selectedServerId.value }

    // Outside taps and back presses are ignored while a push is in progress, so the form cannot
    // vanish mid-request.
    TvDialog(onDismiss = {
        if (!pushing) onDismiss()
    }) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 760.dp),
            shape = RoundedCornerShape(24.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Shows how many torrents the single set of options will be applied to.
                Text(text = "批量推送 ${torrents.size} 个种子")
                Box {
                    OutlinedButton(onClick = { menuExpanded.value = true }) {
                        Text(text = selectedServer?.name ?: "选择下载器")
                    }
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = { menuExpanded.value = false },
                    ) {
                        // Picking an item stores only the server id; the server object itself is
                        // found through the lookup above.
                        servers.forEach { server ->
                            DropdownMenuItem(
                                text = { Text(text = server.name) },
                                onClick = {
                                    selectedServerId.value = server.id
                                    menuExpanded.value = false
                                },
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = savePath.value,
                    onValueChange = { savePath.value = it },
                    label = { Text(text = "保存路径") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = category.value,
                    onValueChange = { category.value = it },
                    label = { Text(text = "分类") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = tags.value,
                    onValueChange = { tags.value = it },
                    label = { Text(text = "标签") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The limits are kept as free text and only parsed when Push is pressed, so the
                // user can type any characters here.
                OutlinedTextField(
                    value = downloadLimit.value,
                    onValueChange = { downloadLimit.value = it },
                    label = { Text(text = "下载限速") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = uploadLimit.value,
                    onValueChange = { uploadLimit.value = it },
                    label = { Text(text = "上传限速") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = paused.value,
                        onCheckedChange = { paused.value = it },
                    )
                    Text(text = "添加后暂停")
                }
                // The error stays visible until a push with a selected server clears it, or until
                // the torrent key changes.
                if (validationError.value.isNotEmpty()) {
                    Text(
                        text = validationError.value,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Unlike the dialog's own dismiss handler, this calls onDismiss directly and
                    // relies on the disabled state to block it while pushing.
                    TextButton(onClick = onDismiss, enabled = !pushing) {
                        Text(text = "取消")
                    }
                    Button(
                        onClick = {
                            val downloadLimitKiB = downloadLimit.value.toLongOrNull()
                            val uploadLimitKiB = uploadLimit.value.toLongOrNull()
                            if (downloadLimitKiB == null || uploadLimitKiB == null) {
                                // Input such as "abc" or "1.5" fails toLongOrNull and stops the
                                // push here; any whole number is accepted.
                                validationError.value = "限速请输入数字，0 表示不限速"
                                return@Button
                            }
                            selectedServer?.let { server ->
                                validationError.value = ""
                                // Runs only when a server is selected. With none selected the
                                // click does nothing and an earlier error message is left in
                                // place. The parsed numbers are passed unchanged into the limit
                                // fields of the options object.
                                onPush(
                                    server,
                                    TorrentPushOptions(
                                        savePath = savePath.value,
                                        category = category.value,
                                        tags = tags.value,
                                        downloadLimitKbps = downloadLimitKiB,
                                        uploadLimitKbps = uploadLimitKiB,
                                        paused = paused.value,
                                    ),
                                )
                            }
                        },
                        enabled = !pushing,
                    ) {
                        // Both buttons take their enabled state from the same pushing flag, so a
                        // second push cannot start until the caller clears it.
                        Text(text = "推送")
                    }
                }
            }
        }
    }
}

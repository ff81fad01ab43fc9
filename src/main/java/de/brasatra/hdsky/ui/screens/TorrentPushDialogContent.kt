/*
 * Shows a dialog for sending a torrent to a configured downloader. TorrentPushDialog holds all
 * form state as saveable MutableState holders and passes them to TorrentPushDialogContent, which
 * reads and writes them directly. The chosen server is looked up again on every recomposition from
 * the stored id, falling back to the first server. Submission goes through TorrentPushSubmit,
 * built from the selected server, onPush and the form holders; the button works only when a server
 * exists and no push is running. Dismissal is blocked while a push is in flight, and each new
 * error from the caller replaces the shown message.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteTorrentDetail
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkySurface
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvSwitch
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * Keeps form input across recomposition and configuration change through rememberSaveable, so the
 * caller supplies only the detail, the servers, push progress, the error and the callbacks.
 */
@Composable
private fun TorrentPushDialog(
    detail: SiteTorrentDetail,
    servers: List<DownloaderServer>,
    pushing: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onPush: (DownloaderServer, TorrentPushOptions) -> Unit,
) {
    val savePath = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf("") }
    val tags = rememberSaveable { mutableStateOf("") }
    // Starts as the first server's id, or empty when there are no servers; it is computed only on
    // first composition, so a later change to servers does not reset it.
    val selectedServerId = rememberSaveable { mutableStateOf(servers.firstOrNull()?.id.orEmpty()) }
    val serverMenuExpanded = rememberSaveable { mutableStateOf(false) }
    val downloadLimit = rememberSaveable { mutableStateOf("") }
    val uploadLimit = rememberSaveable { mutableStateOf("") }
    val paused = rememberSaveable { mutableStateOf(false) }
    // Keyed on error: each new error from the caller recreates the holder with that text, and null
    // becomes empty, which hides the message. This discards any message written locally since
    // then.
    val validationError = rememberSaveable(error) { mutableStateOf(error.orEmpty()) }
    // If the stored id matches no server, for example an empty initial id or a removed server, the
    // first server is used. The result is null only when servers is empty, so the dropdown label
    // and the submit target always agree.
    val selectedServer = servers.firstOrNull { it.id == selectedServerId.value } ?: servers.firstOrNull()

    AlertDialog(
        onDismissRequest = { if (!pushing) onDismiss() },
        confirmButton = {},
        title = {},
        text = {
            TorrentPushDialogContent(
                detail, servers, savePath, category, tags, selectedServer, serverMenuExpanded, selectedServerId,
                downloadLimit, uploadLimit, paused, validationError, onDismiss, pushing, onPush,
            )
        },
        containerColor = HDSkySurface,
        shape = RoundedCornerShape(22.dp),
    )
}

/**
 * The push form: downloader, path, category, tags, limits and paused, on state the dialog owns.
 */
@Composable
internal fun TorrentPushDialogContent(
    detail: SiteTorrentDetail,
    servers: List<DownloaderServer>,
    savePath: MutableState<String>,
    category: MutableState<String>,
    tags: MutableState<String>,
    selectedServer: DownloaderServer?,
    menuExpanded: MutableState<Boolean>,
    selectedServerId: MutableState<String>,
    downloadLimit: MutableState<String>,
    uploadLimit: MutableState<String>,
    paused: MutableState<Boolean>,
    validationError: MutableState<String>,
    onDismiss: () -> Unit,
    pushing: Boolean,
    onPush: (DownloaderServer, TorrentPushOptions) -> Unit,
) {
    // Scrolls vertically because the full form can be taller than the dialog.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("推送到下载器", color = HDSkyText, fontSize = 23.sp)
        Text(detail.torrent.title, color = HDSkyMuted, fontSize = 12.sp, maxLines = 2)
        // With no servers, only the hint replaces the form fields. The error line and action row
        // still render, and the push button stays disabled because selectedServer is null.
        if (servers.isEmpty()) {
            Text("还没有配置下载器，请先到下载器页面添加 qBittorrent 或 Transmission。", color = HDSkyDanger)
        } else {
            // The Box anchors the DropdownMenu to the button so the menu opens under it.
            Box {
                TvOutlinedButton(
                    onClick = { menuExpanded.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(selectedServer?.name ?: "选择下载器")
                }
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false },
                ) {
                    // Picking an item stores only the id; selectedServer follows on the next
                    // recomposition through the lookup in the dialog.
                    servers.forEach { server ->
                        DropdownMenuItem(
                            text = { Text(server.name) },
                            onClick = {
                                selectedServerId.value = server.id
                                menuExpanded.value = false
                            },
                        )
                    }
                }
            }
            TvOutlinedTextField(
                value = savePath.value,
                onValueChange = { savePath.value = it },
                label = { Text("保存路径") },
                placeholder = { Text("留空使用下载器默认路径") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            TvOutlinedTextField(
                value = category.value,
                onValueChange = { category.value = it },
                label = { Text("分类") },
                placeholder = { Text("留空不设置分类") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            TvOutlinedTextField(
                value = tags.value,
                onValueChange = { tags.value = it },
                label = { Text("标签") },
                placeholder = { Text("多个标签用英文逗号分隔。qBittorrent 写 tags，Transmission 写 labels。") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Both limits are held as raw strings with no input filtering here, and their
                // holders are handed unchanged to TorrentPushSubmit.
                TvOutlinedTextField(
                    value = downloadLimit.value,
                    onValueChange = { downloadLimit.value = it },
                    label = { Text("下载限速 KB/s") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                TvOutlinedTextField(
                    value = uploadLimit.value,
                    onValueChange = { uploadLimit.value = it },
                    label = { Text("上传限速 KB/s") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("添加后暂停", color = HDSkyText, modifier = Modifier.weight(1f))
                TvSwitch(checked = paused.value, onCheckedChange = { paused.value = it })
            }
            // Only for Transmission servers, a note says category and tags are merged into labels.
            if (selectedServer?.kind == DownloaderKind.TRANSMISSION) {
                Text("Transmission 会将分类和标签统一保存为 labels。", color = HDSkyMuted, fontSize = 11.sp)
            }
        }
        // The message shows only when it has non-whitespace content; a blank string renders
        // nothing.
        validationError.value.takeIf(String::isNotBlank)?.let {
            Text(it, color = HDSkyDanger, fontSize = 12.sp)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // Cancel is disabled during a push, matching the dialog's dismiss guard.
            TvTextButton(onClick = onDismiss, enabled = !pushing) { Text("取消") }
            // TorrentPushSubmit receives the state holders themselves rather than their values,
            // including validationError as a writable holder, so it sees the field contents at the
            // moment of the click.
            TvButton(
                onClick = TorrentPushSubmit(
                    selectedServer, onPush, downloadLimit, uploadLimit, validationError, savePath, category, tags, paused,
                ),
                enabled = selectedServer != null && !pushing,
            ) {
                // PushButtonLabel(pushing) yields a content lambda, which is invoked with the
                // button content's receiver scope.
                PushButtonLabel(pushing)(this)
            }
        }
    }
}

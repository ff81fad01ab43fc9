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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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

@Composable
private fun TorrentPushDialog(
    detail: SiteTorrentDetail,
    servers: List<DownloaderServer>,
    pushing: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onPush: (DownloaderServer, TorrentPushOptions) -> Unit,
) {
    var savePath by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf("") }
    var tags by rememberSaveable { mutableStateOf("") }
    // Starts as an empty string when there are no servers. The fallback below covers that case.
    var selectedServerId by rememberSaveable { mutableStateOf(servers.firstOrNull()?.id.orEmpty()) }
    var serverMenuExpanded by rememberSaveable { mutableStateOf(false) }
    var downloadLimit by rememberSaveable { mutableStateOf("") }
    var uploadLimit by rememberSaveable { mutableStateOf("") }
    var paused by rememberSaveable { mutableStateOf(false) }
    // Keyed on error, so each new error from the caller replaces whatever local validation message
    // is showing. A local message stays until the next push attempt or until error changes.
    var validationError by rememberSaveable(error) { mutableStateOf(error.orEmpty()) }
    // Falls back to the first server when the saved id matches none in the current list, for
    // example after servers change. It is null only when servers is empty, which disables the push
    // button.
    val selectedServer = servers.firstOrNull { it.id == selectedServerId } ?: servers.firstOrNull()

    // While pushing, dismissing by back or an outside tap is ignored and Cancel is disabled, so
    // the dialog stays open until the push ends.
    AlertDialog(
        onDismissRequest = { if (!pushing) onDismiss() },
        confirmButton = {},
        title = {},
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("推送到下载器", color = HDSkyText, fontSize = 23.sp)
                // The title is capped at two lines so long names don't push the form down.
                Text(detail.torrent.title, color = HDSkyMuted, fontSize = 12.sp, maxLines = 2)
                // With no servers, only the hint is shown and the push button stays disabled.
                if (servers.isEmpty()) {
                    Text("还没有配置下载器，请先到下载器页面添加 qBittorrent 或 Transmission。", color = HDSkyDanger)
                } else {
                    Box {
                        TvOutlinedButton(
                            onClick = { serverMenuExpanded = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(selectedServer?.name ?: "选择下载器")
                        }
                        DropdownMenu(
                            expanded = serverMenuExpanded,
                            onDismissRequest = { serverMenuExpanded = false },
                        ) {
                            // Picking an entry only stores its id. The displayed server is
                            // resolved again from servers on each recomposition.
                            servers.forEach { server ->
                                DropdownMenuItem(
                                    text = { Text(server.name) },
                                    onClick = {
                                        selectedServerId = server.id
                                        serverMenuExpanded = false
                                    },
                                )
                            }
                        }
                    }
                    TvOutlinedTextField(
                        value = savePath,
                        onValueChange = { savePath = it },
                        label = { Text("保存路径") },
                        placeholder = { Text("留空使用下载器默认路径") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    TvOutlinedTextField(
                        value = category,
                        onValueChange = { category = it },
                        label = { Text("分类") },
                        placeholder = { Text("留空不设置分类") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    TvOutlinedTextField(
                        value = tags,
                        onValueChange = { tags = it },
                        label = { Text("标签") },
                        placeholder = { Text("多个标签用英文逗号分隔。qBittorrent 写 tags，Transmission 写 labels。") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        TvOutlinedTextField(
                            value = downloadLimit,
                            onValueChange = { downloadLimit = it },
                            label = { Text("下载限速 KB/s") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        TvOutlinedTextField(
                            value = uploadLimit,
                            onValueChange = { uploadLimit = it },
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
                        TvSwitch(checked = paused, onCheckedChange = { paused = it })
                    }
                    // Shown only when the effective selection, including the fallback, is a
                    // Transmission server.
                    if (selectedServer?.kind == DownloaderKind.TRANSMISSION) {
                        Text("Transmission 会将分类和标签统一保存为 labels。", color = HDSkyMuted, fontSize = 11.sp)
                    }
                }
                // A blank message, including the empty default, shows no error line.
                validationError.takeIf(String::isNotBlank)?.let {
                    Text(it, color = HDSkyDanger, fontSize = 12.sp)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TvTextButton(onClick = onDismiss, enabled = !pushing) { Text("取消") }
                    // Limits are trimmed and a blank field means 0: "" becomes 0 and " 512 "
                    // becomes 512. Text that is not a number, or a value past Int range such as
                    // "3000000000", parses to null. "-1" parses, so negatives need the explicit
                    // check. Any of these shows the message and skips onPush.
                    TvButton(
                        onClick = {
                            val downloadKb = downloadLimit.trim().ifBlank { "0" }.toIntOrNull()
                            val uploadKb = uploadLimit.trim().ifBlank { "0" }.toIntOrNull()
                            if (downloadKb == null || uploadKb == null || downloadKb < 0 || uploadKb < 0) {
                                validationError = "限速必须是非负整数 KB/s。"
                                return@TvButton
                            }
                            validationError = ""
                            selectedServer?.let {
                                // Text fields are sent trimmed, so a field holding only spaces is
                                // sent as an empty string. Whether empty means "use the downloader
                                // default" depends on onPush.
                                onPush(
                                    it,
                                    TorrentPushOptions(
                                        savePath = savePath.trim(),
                                        category = category.trim(),
                                        tags = tags.trim(),
                                        paused = paused,
                                        downloadLimitKbps = downloadKb.toLong(),
                                        uploadLimitKbps = uploadKb.toLong(),
                                    ),
                                )
                            }
                        },
                        enabled = selectedServer != null && !pushing,
                    ) {
                        // The label reflects pushing, which is controlled by the caller. Nothing
                        // here sets it.
                        Text(if (pushing) "推送中" else "开始推送")
                    }
                }
            }
        },
        containerColor = HDSkySurface,
        shape = RoundedCornerShape(22.dp),
    )
}

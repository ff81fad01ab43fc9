/*
 * Renders a scrollable Compose dialog body for sending a batch of torrents to one configured
 * downloader with shared options. Every form value sits in a MutableState handed in by the caller,
 * so typing, menu choices and the pause switch write straight back into caller-owned state rather
 * than into this class. The server menu writes only selectedServerId, while the button label, the
 * Transmission hint and the push target all read the separately passed selectedServer. Pressing
 * push clears validationError and passes the chosen server plus a TorrentPushOptions built from
 * the current field values to onPush.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvSwitch
import de.brasatra.hdsky.ui.tv.TvTextButton
import androidx.compose.material3.DropdownMenu

/**
 * Holds no state of its own: the boolean flags and selectedServer are fixed per construction, so a
 * new instance is needed whenever the caller's pushing flag or resolved server changes.
 */
private class BatchTorrentPushDialogBody(
    private val torrents: List<SiteTorrent>,
    private val servers: List<DownloaderServer>,
    private val savePath: MutableState<String>,
    private val category: MutableState<String>,
    private val tags: MutableState<String>,
    private val selectedServer: DownloaderServer?,
    private val menuExpanded: MutableState<Boolean>,
    private val selectedServerId: MutableState<String>,
    private val downloadLimit: MutableState<String>,
    private val uploadLimit: MutableState<String>,
    private val paused: MutableState<Boolean>,
    private val validationError: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val pushing: Boolean,
    private val onPush: (DownloaderServer, TorrentPushOptions) -> Unit
) {
    /**
     * Called as a function value, so each recomposition reads the current MutableState values and
     * rebuilds the layout from them.
     */
    @Composable
    operator fun invoke() {
        // Scrolling keeps the push row reachable on short screens even when every form field is
        // shown.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("批量推送（${torrents.size} 个种子）", color = HDSkyText, fontSize = 23.sp)
            // Only the first four titles are listed; the rest are summarised below
            torrents.take(4).forEach { torrent ->
                Text(
                    "• ${torrent.title}",
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // With 7 torrents, four titles are listed above and this line reports 7 - 4 = 3 more;
            // with four or fewer it is skipped.
            if (torrents.size > 4) {
                Text("另有 ${torrents.size - 4} 个种子未展开", color = HDSkyMuted, fontSize = 11.sp)
            }

            // With no servers the whole form is replaced by this message, but the cancel and push
            // row below is still drawn and push stays gated only on selectedServer.
            if (servers.isEmpty()) {
                Text("还没有配置下载器，请先到下载器页面添加 qBittorrent 或 Transmission。", color = HDSkyDanger)
            } else {
                Box {
                    TvOutlinedButton(onClick = { menuExpanded.value = true }, modifier = Modifier.fillMaxWidth()) {
                        // Falls back from the server's name to its id and then to the "please
                        // choose" text when no server is selected.
                        Text(
                            "下载器：${selectedServer?.name ?: selectedServer?.id ?: "请选择"}",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Choosing an item only records its id and closes the menu; selectedServer is
                    // not updated here.
                    DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                        servers.forEach { server ->
                            DropdownMenuItem(
                                text = { Text("${if (server.kind == DownloaderKind.QBITTORRENT) "qBit" else "TR"} - ${server.name}") },
                                onClick = {
                                    selectedServerId.value = server.id
                                    menuExpanded.value = false
                                }
                            )
                        }
                    }
                }
                // Each field writes every keystroke unchanged into its state; no trimming or
                // checking happens in this class.
                TvOutlinedTextField(
                    savePath.value,
                    { value -> savePath.value = value },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("保存路径") },
                    placeholder = { Text("留空使用默认路径") },
                    singleLine = true
                )
                TvOutlinedTextField(
                    category.value,
                    { value -> category.value = value },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("分类") },
                    placeholder = { Text("可选") },
                    singleLine = true
                )
                TvOutlinedTextField(
                    tags.value,
                    { value -> tags.value = value },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("标签") },
                    placeholder = { Text("多个标签用逗号分隔") },
                    singleLine = true
                )
                // Equal weights give the download and upload limit fields half the row each.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    TvOutlinedTextField(
                        downloadLimit.value,
                        { value -> downloadLimit.value = value },
                        modifier = Modifier.weight(1f),
                        label = { Text("下载限速 KiB/s") },
                        singleLine = true
                    )
                    TvOutlinedTextField(
                        uploadLimit.value,
                        { value -> uploadLimit.value = value },
                        modifier = Modifier.weight(1f),
                        label = { Text("上传限速 KiB/s") },
                        singleLine = true
                    )
                }
                // The weighted label pushes the switch to the row's right edge.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text("添加后暂停", color = HDSkyText, modifier = Modifier.weight(1f))
                    TvSwitch(checked = paused.value, onCheckedChange = { value -> paused.value = value })
                }
                // Shown only for a Transmission server, because category and tags are both sent as
                // labels there.
                if (selectedServer?.kind == DownloaderKind.TRANSMISSION) {
                    Text("Transmission 会将分类和标签统一保存为 labels。", color = HDSkyMuted, fontSize = 11.sp)
                }
            }
            // Whitespace-only messages are hidden; this class never sets an error itself, it only
            // clears one on push.
            validationError.value.takeIf { it.isNotBlank() }?.let {
                Text(it, color = HDSkyDanger, fontSize = 12.sp)
            }

            // Cancel is disabled while pushing, so the dialog cannot be dismissed through it
            // mid-push.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TvTextButton(onClick = onDismiss, enabled = !pushing) { Text("取消") }
                // Needs a selected server and no push already in progress; the selectedServer?.let
                // inside the click handler is a second null check.
                TvButton(
                    onClick = {
                        validationError.value = ""
                        selectedServer?.let {
                            // Limits go through toLongOrNull, so a blank or non-numeric entry such
                            // as "abc" becomes 0 (no limit) and "512" becomes 512. Path, category and tags
                            // are passed exactly as typed.
                            onPush(
                                it,
                                TorrentPushOptions(
                                    savePath = savePath.value,
                                    category = category.value,
                                    tags = tags.value,
                                    paused = paused.value,
                                    downloadLimitKbps = downloadLimit.value.toLongOrNull() ?: 0L,
                                    uploadLimitKbps = uploadLimit.value.toLongOrNull() ?: 0L
                                )
                            )
                        }
                    },
                    enabled = selectedServer != null && !pushing
                ) {
                    // The small spinner sits beside the label only while a push is running, when
                    // the label also switches to the in-progress text.
                    if (pushing) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    }
                    Text(if (pushing) "推送中..." else "全部推送")
                }
            }
        }
    }
}

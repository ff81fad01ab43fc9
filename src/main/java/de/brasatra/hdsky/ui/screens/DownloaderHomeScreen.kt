/*
 * Renders the downloader landing list and the card for each saved server. DownloaderHomeScreen
 * builds a header item and then, from DownloaderUiState, either an empty-state item or a server
 * item, and lays them out in one LazyColumn keyed by server id. Each DownloaderServerCard holds
 * its own menu-open and delete-confirmation flags. The menu content receives both flags, and the
 * confirmation dialog calls onDeleteServer with that card's server. The screen takes id-based
 * callbacks and wraps them in lambdas that pull the id from a server. All data is read from the
 * state passed in; nothing here loads or changes it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.StatusPill
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * The downloader page without an open server: the header with its actions, then one card per
 * saved server, or a card that offers to add the first one.
 */
@Composable
fun DownloaderHomeScreen(
    state: DownloaderUiState,
    onRefresh: () -> Unit,
    onToggleAnalytics: () -> Unit,
    onOpenCloudDownloaderManager: () -> Unit,
    onOpenAddServer: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onDeleteServer: (String) -> Unit,
) {
    // Built once per composition before the list, then shown as the first lazy item below.
    val header = DownloaderHeaderItem(onRefresh, state, onToggleAnalytics, onOpenCloudDownloaderManager, onOpenAddServer)
    val servers = state.servers
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header always comes first, whether or not any server exists.
        item { with(header) { invoke() } }
        if (servers.isEmpty()) {
            // With no servers, the list holds only the header and this one empty-state entry.
            item { with(EmptyDownloaderItem(onOpenAddServer)) { invoke() } }
        } else {
            // The server item hands back a DownloaderServer, so these lambdas reduce it to its id
            // before calling the screen's id-based callbacks.
            val serverItem = DownloaderServerItem(servers, state, { onOpenDetail(it.id) }, { onDeleteServer(it.id) })
            // Keying by server id keeps each card's remembered menu and confirm flags with its own
            // server when the list changes, for example after a deletion. LazyColumn requires the
            // keys to be unique, so two servers with the same id would fail here.
            items(servers.size, key = { servers[it].id }) { index -> with(serverItem) { invoke(index) } }
        }
    }
}

/**
 * One saved server: name, kind and connection, address (unless hidden), speeds, task counts and
 * free space; the analytics panel below when shown. Tapping opens its tasks; the menu deletes it
 * after a confirmation.
 */
@Composable
fun DownloaderServerCard(
    server: DownloaderServer,
    showAnalytics: Boolean,
    onOpenDetail: (DownloaderServer) -> Unit,
    onDeleteServer: (DownloaderServer) -> Unit,
) {
    // Both flags are remembered per card; thanks to the id key they stay with this server rather
    // than with a list position.
    val menuExpanded = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val stats = server.stats
    // The whole card surface is the click target for opening the tasks; the border turns a
    // half-transparent cyan only while the server is connected.
    Surface(
        modifier = Modifier.fillMaxWidth().tvClickable { onOpenDetail(server) },
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, if (server.connected) HDSkyCyan.copy(alpha = 0.5f) else HDSkyLine),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The weight lets a long name take the leftover width, keeping the pills and the
                // menu button at the row's end.
                Text(server.name, color = HDSkyText, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                StatusPill(server.kind.label, HDSkyMuted)
                StatusPill(if (server.connected) "已连接" else "未连接", if (server.connected) HDSkyCyan else HDSkyDanger)
                // Putting the button and the DropdownMenu in one Box anchors the menu to the
                // button.
                Box {
                    TvIconButton(onClick = { menuExpanded.value = true }) {
                        Icon(Icons.Filled.MoreVert, "更多", tint = HDSkyText)
                    }
                    DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                        // The menu content receives both flags; the dialog below appears once it
                        // sets confirmDelete to true.
                        DownloaderServerCardMenu(menuExpanded, confirmDelete)
                    }
                }
            }
            Text(
                if (server.hideUrl) "服务器地址已隐藏" else server.url,
                color = HDSkyMuted,
                fontSize = 12.sp,
            )
            // The error text appears only when the server is disconnected and the message is not
            // blank. A connected server with a stale message shows none.
            if (!server.connected && server.errorMessage.isNotBlank()) {
                Text(server.errorMessage, color = HDSkyDanger, fontSize = 12.sp)
            }
            // Speeds, counts and free space are drawn only for a connected server, so stats of a
            // disconnected one are never shown.
            if (server.connected) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DetailSpeedLine(Icons.Filled.ArrowUpward, stats.uploadSpeed, HDSkyCyan)
                    Spacer(Modifier.width(14.dp))
                    DetailSpeedLine(Icons.Filled.ArrowDownward, stats.downloadSpeed, HDSkyDanger)
                    // The weighted spacer pushes the version text to the right edge of the speed
                    // row.
                    Spacer(Modifier.weight(1f))
                    Text(server.version, color = HDSkyMuted, fontSize = 11.sp)
                }
                // Counts come straight from stats, for example total, seeding, downloading, paused
                // and error counts, joined with middle dots.
                Text(
                    "任务 ${stats.torrentTotal} · 做种 ${stats.seeding} · 下载 ${stats.downloading} · " +
                        "暂停 ${stats.paused} · 错误 ${stats.errors}",
                    color = HDSkyText,
                    fontSize = 12.sp,
                )
                Text("剩余空间 ${formatDownloadBytes(stats.freeSpace)}", color = HDSkyMuted, fontSize = 12.sp)
            }
            // The analytics panel is independent of connection state and shows whenever the
            // screen's analytics toggle is on.
            if (showAnalytics) DownloaderAnalyticsPanel(server.analytics)
        }
    }
    // The dialog sits outside the Surface, so it is not part of the clickable card. Confirming
    // clears the flag first and then calls onDeleteServer with this card's server.
    if (confirmDelete.value) {
        TvAlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("删除下载器") },
            text = { Text("确定删除 ${server.name}？") },
            confirmButton = {
                TvButton(onClick = { confirmDelete.value = false; onDeleteServer(server) }) { Text("删除") }
            },
            dismissButton = { TvTextButton(onClick = { confirmDelete.value = false }) { Text("取消") } },
        )
    }
}

/**
 * Shown instead of the server cards while no downloader is saved.
 */
@Composable
fun EmptyDownloaderCard(onOpenAddServer: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyLine),
    ) {
        Column(
            Modifier.padding(24.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("还没有下载器", color = HDSkyText, fontSize = 16.sp)
            // The text tells the user that adding a qBittorrent or Transmission server lets them
            // manage tasks.
            Text("添加 qBittorrent 或 Transmission 服务器后即可管理任务", color = HDSkyMuted, fontSize = 12.sp)
            // Uses the same add-server callback as the header, so both paths open the same flow.
            TvButton(onClick = onOpenAddServer) { Text("添加下载器") }
        }
    }
}

package de.brasatra.hdsky.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteTorrentDetail
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.tv.TvDialog

/**
 * Dialog for sending this torrent to a downloader server. All form state resets whenever a
 * different torrent is shown.
 */
@Composable
fun TorrentPushDialog(
    detail: SiteTorrentDetail,
    servers: List<DownloaderServer>,
    pushing: Boolean,
    onDismiss: () -> Unit,
    onPush: (DownloaderServer, TorrentPushOptions) -> Unit
) {
    // Keyed on the server list too, so a changed list re-picks the default server, else the first
    // one. An empty list gives an empty id and a null selectedServer.
    val selectedServerId = remember(detail.torrent.id, servers) {
        mutableStateOf(servers.firstOrNull { it.isDefault }?.id ?: servers.firstOrNull()?.id.orEmpty())
    }
    val menuExpanded = remember { mutableStateOf(false) }
    val savePath = remember(detail.torrent.id) { mutableStateOf("") }
    // Prefills the torrent's own category, but the placeholder category string becomes empty
    // instead.
    val category = remember(detail.torrent.id) { mutableStateOf(detail.torrent.category.takeUnless { value -> value == "未分类" }.orEmpty()) }
    val tags = remember(detail.torrent.id) { mutableStateOf("") }
    // Rate limits are kept as editable text and start at "0".
    val downloadLimit = remember(detail.torrent.id) { mutableStateOf("0") }
    val uploadLimit = remember(detail.torrent.id) { mutableStateOf("0") }
    val paused = remember(detail.torrent.id) { mutableStateOf(false) }
    val validationError = remember(detail.torrent.id) { mutableStateOf("") }
    // Re-resolved on every recomposition. It is null when the stored id matches no server in the
    // current list.
    val selectedServer = servers.firstOrNull { server -> server.id == selectedServerId.value }
    TvDialog(
        onDismiss = {
            if (!pushing) {
                // Dismissal is ignored while a push is in flight, so the dialog stays open until
                // it finishes.
                onDismiss()
            }
        }
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(max = 760.dp),
            shape = RoundedCornerShape(24.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            TorrentPushDialogContent(
                detail = detail,
                servers = servers,
                savePath = savePath,
                category = category,
                tags = tags,
                selectedServer = selectedServer,
                menuExpanded = menuExpanded,
                selectedServerId = selectedServerId,
                downloadLimit = downloadLimit,
                uploadLimit = uploadLimit,
                paused = paused,
                validationError = validationError,
                onDismiss = onDismiss,
                pushing = pushing,
                onPush = onPush
            )
        }
    }
}

@Composable
fun HDSkyLoginDialog(
    onDismiss: () -> Unit,
    onComplete: (String) -> Unit,
    externalError: String? = null,
    submitting: Boolean = false
) {
    val context = LocalContext.current
    // Safe cast, so clipboard may be null and the content must cope without it.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    val cookieInput = remember { mutableStateOf("") }
    val browserOpened = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf("") }
    TvDialog(
        onDismiss = {
            if (!submitting) {
                // Blocked while submitting, as in the push dialog.
                onDismiss()
            }
        }
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(max = 620.dp),
            shape = RoundedCornerShape(24.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            HDSkyLoginDialogContent(
                submitting = submitting,
                cookieInput = cookieInput,
                externalError = externalError,
                onDismiss = onDismiss,
                context = context,
                browserOpened = browserOpened,
                errorText = errorText,
                clipboard = clipboard,
                onComplete = onComplete
            )
        }
    }
}

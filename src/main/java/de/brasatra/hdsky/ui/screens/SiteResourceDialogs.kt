/*
 * Two modal dialogs: one sends a site torrent to a chosen downloader server, the other signs the
 * user in with a pasted cookie. Each public composable keeps its form values in remembered
 * MutableState holders. It wraps a bordered, height-capped Surface in a TvDialog and passes those
 * holders to a content composable that reads and writes them directly. The caller controls
 * progress through the pushing or submitting flag: while it is true, dismiss requests are dropped.
 * Results leave only through the onPush and onComplete callbacks.
 */
package de.brasatra.hdsky.ui.screens

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.HDSkySiteApi
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteTorrentDetail
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvDialog
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
fun TorrentPushDialog(
    detail: SiteTorrentDetail,
    servers: List<DownloaderServer>,
    pushing: Boolean,
    onDismiss: () -> Unit,
    onPush: (DownloaderServer, TorrentPushOptions) -> Unit
) {
    // Keyed on the torrent id and the server list, so a new torrent or a changed list resets the
    // choice. The server flagged default wins, then the first server, then an empty id when the
    // list is empty. For example, servers A and B with B as default gives B.
    val selectedServerId = remember(detail.torrent.id, servers) {
        mutableStateOf(servers.firstOrNull { it.isDefault }?.id ?: servers.firstOrNull()?.id.orEmpty())
    }
    val menuExpanded = remember { mutableStateOf(false) }
    // These fields are keyed only on the torrent id, so they survive recomposition and server list
    // changes but reset when a different torrent is shown.
    val savePath = remember(detail.torrent.id) { mutableStateOf("") }
    // The category is prefilled from the torrent, except that the value "未分类" becomes an empty
    // field.
    val category = remember(detail.torrent.id) { mutableStateOf(detail.torrent.category.takeUnless { value -> value == "未分类" }.orEmpty()) }
    val tags = remember(detail.torrent.id) { mutableStateOf("") }
    // Both limits start as the text "0" rather than empty.
    val downloadLimit = remember(detail.torrent.id) { mutableStateOf("0") }
    val uploadLimit = remember(detail.torrent.id) { mutableStateOf("0") }
    val paused = remember(detail.torrent.id) { mutableStateOf(false) }
    // Starts empty for each torrent; the content composable receives it to write into.
    val validationError = remember(detail.torrent.id) { mutableStateOf("") }
    // Looked up again on every recomposition. It is null when the stored id matches no server,
    // which includes the empty id from an empty list.
    val selectedServer = servers.firstOrNull { server -> server.id == selectedServerId.value }
    // Dismiss requests are ignored while pushing is true, so the dialog stays open until the
    // caller clears the flag.
    TvDialog(
        onDismiss = {
            if (!pushing) {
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
    // The safe cast gives null if the service is not a ClipboardManager, and the paste button
    // below is then not shown.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // Remembered without keys, so these values last as long as the dialog stays in composition.
    val cookieInput = remember { mutableStateOf("") }
    val browserOpened = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf("") }
    TvDialog(
        onDismiss = {
            if (!submitting) {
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

/**
 * Sign-in by cookie: the site's login page opens in the browser, the user signs in there, copies
 * the Cookie header and pastes it here (typed or from the clipboard).
 */
@Composable
private fun HDSkyLoginDialogContent(
    submitting: Boolean,
    cookieInput: MutableState<String>,
    externalError: String?,
    onDismiss: () -> Unit,
    context: Context,
    browserOpened: MutableState<Boolean>,
    errorText: MutableState<String>,
    clipboard: ClipboardManager?,
    onComplete: (String) -> Unit
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("登录 HDSKY", color = HDSkyCyan, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("在官方页面登录后，复制浏览器里的 Cookie（名称=值; 名称=值）粘贴到下面。", color = HDSkyMuted, fontSize = 12.sp)
        // runCatching turns any failure to start the activity into an error message instead of a
        // crash. The new-task flag is needed when the context is not an Activity.
        TvOutlinedButton(onClick = {
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("${HDSkySiteApi.BASE_URL}/login.php")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                // Only reached if startActivity returned normally, so the label switches to
                // "reopen" only after a successful launch.
                browserOpened.value = true
            }.onFailure { errorText.value = "无法打开浏览器，请手动访问 HDSKY 官网" }
        }) { Text(if (browserOpened.value) "重新打开官网" else "打开官网登录") }
        // Every edit clears the local error, so a stale message disappears as soon as the user
        // types.
        TvOutlinedTextField(
            value = cookieInput.value,
            onValueChange = {
                cookieInput.value = it
                errorText.value = ""
            },
            label = { Text("Cookie") },
            placeholder = { Text("c_secure_uid=…; c_secure_pass=…") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth()
        )
        if (clipboard != null) {
            // Only the first clip item is read and coerced to text. A missing or blank clip shows
            // an error and leaves the input unchanged; anything else replaces the whole input.
            TvTextButton(onClick = {
                val pasted = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
                if (pasted.isBlank()) errorText.value = "剪贴板里没有内容" else cookieInput.value = pasted
            }) { Text("从剪贴板粘贴") }
        }
        // The local error takes precedence over externalError, which is shown only while the local
        // one is blank. For example, a local "" with an external "bad" shows "bad".
        errorText.value.ifBlank { externalError.orEmpty() }.takeIf { it.isNotBlank() }?.let {
            Text(it, color = HDSkyDanger, fontSize = 12.sp)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            TvTextButton(onClick = onDismiss, enabled = !submitting) { Text("取消") }
            // The cookie is trimmed both for the blank check and for the value handed to
            // onComplete. Blank input only sets an error, and the button is disabled while
            // submitting.
            TvButton(onClick = {
                val cookie = cookieInput.value.trim()
                if (cookie.isBlank()) errorText.value = "请先粘贴 Cookie" else onComplete(cookie)
            }, enabled = !submitting) { Text(if (submitting) "验证中…" else "保存并登录") }
        }
    }
}

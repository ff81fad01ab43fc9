package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.data.PortalSubtitleClient
import de.brasatra.hdsky.data.PublicSubtitleEntry
import de.brasatra.hdsky.data.PublicSubtitleFile
import de.brasatra.hdsky.data.subtitleSearchTitle
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.tv.TvDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/** The portal's subtitle service for one item: search, open an entry, load one of its files. */
@Composable
fun TvOnlineSubtitleDialog(item: EmbyMediaItem, onSelected: (Uri) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val api = remember { PortalSubtitleClient(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val source = "zimuku"
    val query = remember(item.id) { mutableStateOf(subtitleSearchTitle(item)) }
    val busy = remember { mutableStateOf(false) }
    val actionJob = remember { mutableStateOf<Job?>(null) }
    val message = remember { mutableStateOf("从公开字幕网站搜索；由服务器下载后使用") }
    val parentId = remember { mutableStateOf<String?>(null) }
    val files = remember { mutableStateOf(emptyList<PublicSubtitleFile>()) }
    val entries = remember { mutableStateOf(emptyList<PublicSubtitleEntry>()) }
    val hasMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    LaunchedEffect(item.id) {
        search(source, busy, parentId, files, entries, hasMore, api, message, query, page, item, scope, actionJob)
    }
    TvDialog(onDismiss = onDismiss) {
        Surface {
            TvOnlineSubtitleDialogLambda(
                item, query, busy, actionJob, message, onDismiss, source, parentId, files, entries, hasMore, api, page,
                scope, onSelected,
            )()
        }
    }
}

/** Runs one job at a time: a call made while busy is dropped. */
internal fun subtitleAction(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    actionJob: MutableState<Job?>,
    block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    actionJob.value = scope.launch {
        try {
            block()
        } catch (_: TimeoutCancellationException) {
            message.value = "字幕处理超时，请稍后重新选择"
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            message.value = error.message ?: "字幕服务暂不可用，请重试"
        } finally {
            busy.value = false
        }
    }
}

internal fun search(
    source: String,
    busy: MutableState<Boolean>,
    parentId: MutableState<String?>,
    files: MutableState<List<PublicSubtitleFile>>,
    entries: MutableState<List<PublicSubtitleEntry>>,
    hasMore: MutableState<Boolean>,
    api: PortalSubtitleClient,
    message: MutableState<String>,
    query: MutableState<String>,
    page: MutableIntState,
    item: EmbyMediaItem,
    scope: CoroutineScope,
    actionJob: MutableState<Job?>,
    provider: String = source,
    targetPage: Int = 1,
    nextParentId: String? = null,
) {
    if (busy.value) return
    parentId.value = nextParentId
    files.value = emptyList()
    entries.value = emptyList()
    hasMore.value = false
    subtitleAction(busy, message, scope, actionJob) {
        message.value = "正在搜索字幕库…"
        val result = api.search(provider, query.value, targetPage, nextParentId)
        page.intValue = targetPage
        entries.value = result.entries.sortedWith(SubtitleScoreDescendingComparator(item))
        hasMore.value = result.hasMore
        message.value = if (entries.value.isEmpty()) {
            "没有找到字幕，试试中文名、英文名或缩短关键词"
        } else {
            "第 $targetPage 页 · ${entries.value.size} 条结果；请选择与片源版本一致的字幕"
        }
    }
}

/** Has the server download the entry; a single file is loaded at once, several are listed. */
internal fun openEntry(
    entry: PublicSubtitleEntry,
    source: String,
    busy: MutableState<Boolean>,
    parentId: MutableState<String?>,
    files: MutableState<List<PublicSubtitleFile>>,
    entries: MutableState<List<PublicSubtitleEntry>>,
    hasMore: MutableState<Boolean>,
    api: PortalSubtitleClient,
    message: MutableState<String>,
    query: MutableState<String>,
    page: MutableIntState,
    item: EmbyMediaItem,
    scope: CoroutineScope,
    actionJob: MutableState<Job?>,
    onSelected: (Uri) -> Unit,
) = subtitleAction(busy, message, scope, actionJob) {
    message.value = "正在请求 ${entry.name}…"
    val downloaded = api.download(entry) { message.value = it }
    if (downloaded.size == 1) {
        onSelected(api.load(downloaded.single()))
    } else {
        files.value = downloaded
        message.value = "${entry.name} · ${downloaded.size} 个字幕文件"
    }
}

internal fun load(
    onSelected: (Uri) -> Unit,
    api: PortalSubtitleClient,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionJob: MutableState<Job?>,
    file: PublicSubtitleFile,
) = subtitleAction(busy, message, scope, actionJob) {
    message.value = "正在加载 ${file.name}…"
    onSelected(api.load(file))
}

internal fun queryChanged(query: MutableState<String>): (String) -> Unit = { query.value = it }

internal fun cancelAction(actionJob: MutableState<Job?>, message: MutableState<String>): () -> Unit = {
    actionJob.value?.cancel()
    actionJob.value = null
    message.value = "已取消加载"
}

/** The previous page of the same search (上一页). */
internal fun loadMoreAction(
    source: String,
    page: MutableIntState,
    busy: MutableState<Boolean>,
    parentId: MutableState<String?>,
    files: MutableState<List<PublicSubtitleFile>>,
    entries: MutableState<List<PublicSubtitleEntry>>,
    hasMore: MutableState<Boolean>,
    api: PortalSubtitleClient,
    message: MutableState<String>,
    query: MutableState<String>,
    item: EmbyMediaItem,
    scope: CoroutineScope,
    actionJob: MutableState<Job?>,
): () -> Unit = {
    search(source, busy, parentId, files, entries, hasMore, api, message, query, page, item, scope, actionJob, source, page.intValue - 1)
}

package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.PortalSubtitleClient
import de.brasatra.hdsky.data.PublicSubtitleEntry
import de.brasatra.hdsky.data.PublicSubtitleFile
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.tv.tvClickable
import de.brasatra.hdsky.ui.tv.tvFocusRing
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/** An entry's key in the dialog's lists and its shown title. */
internal val PublicSubtitleEntry.key: String get() = id
internal val PublicSubtitleEntry.title: String get() = name

/** The entry's provider and release line, as the lists show under its title. */
internal fun PublicSubtitleEntry.releaseSummary(): String = listOf(provider, metadata).filter { it.isNotBlank() }.joinToString(" · ")

/** True when the entry gives the item's own year. */
internal fun PublicSubtitleEntry.matchesYear(item: EmbyMediaItem): Boolean = year != null && year == item.year

internal fun subtitleRating(rating: Double): String = if (rating > 0.0) "%.1f".format(rating) else "—"

internal fun subtitleDownloads(downloads: Long): String =
    if (downloads >= 10_000L) "%.1f 万次下载".format(downloads / 10_000.0) else "$downloads 次下载"

/**
 * The remote's [keys] pressed on this control (or inside it, as in a text field) run [onKey]; the control takes the
 * D-pad focus, and an accessibility click runs [onKey] too unless the control has its own, as a text field has.
 */
internal fun Modifier.onPlayerKeyDown(keys: List<Key>, onKey: () -> Unit): Modifier = this
    .onPreviewKeyEvent { event -> (event.type == KeyEventType.KeyDown && event.key in keys).also { if (it) onKey() } }
    .semantics { onClick { onKey(); true } }
    .tvFocusRing()
    .focusable()

/** One subtitle site of the online dialog: a chip that searches it, with a [note] when it needs more from the server. */
@Composable
internal fun PublicSubtitleSource(
    id: String,
    label: String,
    note: String?,
    focusRequester: FocusRequester?,
    current: String,
    busy: Boolean,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = id == current,
        onClick = onClick,
        enabled = !busy,
        label = { Text(if (note == null) label else "$label · $note", fontSize = 12.sp) },
        modifier = (if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier).tvFocusRing(),
    )
}

/** A row of the online dialog's lists: title, a line of facts and a detail line. */
@Composable
internal fun SubtitleItem(title: String, meta: String, detail: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x14FFFFFF))
            .tvClickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(meta, color = Color(0xFFE6B957), fontSize = 11.sp)
        if (detail.isNotBlank()) Text(detail, color = Color.White.copy(alpha = 0.62f), fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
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
internal fun previousPageAction(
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

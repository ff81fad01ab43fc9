/*
 * Shows a TV dialog that searches public subtitle sites for one media item through
 * PortalSubtitleClient and passes the chosen subtitle's Uri to onSelected. Every network step goes
 * through action, which runs it in the composition's coroutine scope, allows only one at a time
 * through the busy flag, and turns failures into the status message. search resets the shown
 * results and then calls action, while load fetches one file and calls back. Results, paging, the
 * drill-down parent id and the status text live in remembered state that both the layout and the
 * focus effect read, and a page-1 search starts once for each item id.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.PortalSubtitleClient
import de.brasatra.hdsky.data.PublicSubtitleEntry
import de.brasatra.hdsky.data.PublicSubtitleFile
import de.brasatra.hdsky.data.subtitleSearchTitle
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.tv.TvDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TvOnlineSubtitleDialog(
    item: EmbyMediaItem,
    onSelected: (Uri) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Built on the application context, so the remembered client does not hold the Activity
    // context it was read from.
    val client = remember { PortalSubtitleClient(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Keyed on item.id, so the search text resets to the item's derived title when the item
    // changes; the other state below is not keyed and survives that change.
    val query = remember(item.id) { mutableStateOf(subtitleSearchTitle(item)) }
    var source by remember { mutableStateOf("zimuku") }
    val page = remember { mutableIntStateOf(1) }
    val parentId = remember { mutableStateOf<String?>(null) }
    val hasMore = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("从公开字幕网站搜索；由服务器下载后使用") }
    val entries = remember { mutableStateOf(emptyList<PublicSubtitleEntry>()) }
    val files = remember { mutableStateOf(emptyList<PublicSubtitleFile>()) }
    // Holds the running action so the cancel button can stop it and so finally can tell whether it
    // still owns busy.
    val actionJob = remember { mutableStateOf<Job?>(null) }

    // Gate for all network work: a second call while busy is dropped, not queued, so a double
    // press on the remote starts only one request.
    fun action(block: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        actionJob.value = scope.launch {
            try {
                block()
            } catch (_: TimeoutCancellationException) {
                message.value = "字幕处理超时，请稍后重新选择"
            } catch (error: Exception) {
                // Rethrown so that a cancel ends the coroutine normally instead of showing the
                // cancellation as an error message.
                if (error is CancellationException) throw error
                message.value = error.message ?: "字幕服务暂不可用，请重试"
            } finally {
                // Runs on success, error and cancellation, so busy cannot stay stuck at true; a
                // replaced job leaves busy to the job that is current.
                if (actionJob.value.let { it == null || it === coroutineContext[Job] }) busy.value = false
            }
        }
    }

    // Defaults to the current source and page 1; passing nextParentId turns a search into a
    // drill-down below that entry.
    fun search(provider: String = source, targetPage: Int = 1, nextParentId: String? = null) {
        // Checked here as well as in action because the resets below run synchronously and must
        // not clear the lists while an earlier request is still running.
        if (busy.value) return
        source = provider
        parentId.value = nextParentId
        // Lists are cleared before the request, so a failed search leaves them empty, and a later
        // page replaces the current page instead of being appended to it.
        entries.value = emptyList()
        files.value = emptyList()
        hasMore.value = false
        action {
            message.value = "正在搜索字幕库…"
            val result = client.search(provider, query.value, targetPage, nextParentId)
            // page is set only after a successful response, so a failed "load more" keeps the old
            // page number for the next try.
            page.intValue = targetPage
            // Year matches sort first; the Boolean key puts true above false and the sort is
            // stable, so [A no, B yes, C no] becomes [B, A, C] while keeping the provider's order
            // within each group.
            entries.value = result.entries.sortedByDescending { it.matchesYear(item) }
            hasMore.value = result.hasMore
            message.value = if (entries.value.isEmpty()) {
                "没有找到字幕，试试中文名、英文名或缩短关键词"
            } else {
                "第 ${page.intValue} 页 · ${entries.value.size} 条结果；请选择与片源版本一致的字幕"
            }
        }
    }

    fun load(file: PublicSubtitleFile) {
        action {
            message.value = "正在加载 ${file.name}…"
            // client.load runs inside the action coroutine, so onSelected receives the Uri only
            // after the download succeeds, and a failure goes to the message instead.
            onSelected(client.load(file))
        }
    }

    // Runs once per item id and always starts on the first source, whatever source was chosen
    // before.
    LaunchedEffect(item.id) {
        search("zimuku", targetPage = 1)
    }
    TvDialog(onDismiss = onDismiss) {
        Surface {
            val sourceFocus = remember { FocusRequester() }
            val resultFocus = remember { FocusRequester() }
            // Re-keyed on the list sizes, the parent id and busy, so focus moves whenever results
            // appear or a request ends; the 50 ms delay gives the new list a frame to compose
            // before its first row, which carries resultFocus, is asked for focus.
            LaunchedEffect(entries.value.size, files.value.size, parentId.value, busy.value) {
                delay(50)
                when {
                    files.value.isNotEmpty() -> resultFocus.requestFocusOrRetry()
                    entries.value.isNotEmpty() -> resultFocus.requestFocusOrRetry()
                    parentId.value != null -> resultFocus.requestFocusOrRetry()
                    // Focus falls back to the first source chip only when nothing is shown and no
                    // request is running.
                    !busy.value -> sourceFocus.requestFocusOrRetry()
                }
            }
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = "在线字幕库 · 服务器人机验证", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.weight(1f))
                if (busy.value) {
                    Text(
                        text = "取消",
                        color = Color(0xFFFF8A8A),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .onPlayerKeyDown(listOf(Key.DirectionCenter, Key.Enter)) {
                                // Cancelling the job makes its finally block run, but clearing the
                                // field first keeps that block from touching busy again.
                                actionJob.value?.cancel()
                                actionJob.value = null
                                // Cleared right away so the UI is usable again; the cancelled
                                // job's finally block no longer owns busy.
                                busy.value = false
                                message.value = "已取消加载"
                            }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                }
                // The indicator stays in the row in both states and only its colour changes, so
                // the header does not shift when busy flips.
                CircularProgressIndicator(
                    color = if (busy.value) Color(0xFFE6B957) else Color(0x22FFFFFF),
                    strokeWidth = 2.5.dp,
                    modifier = Modifier.size(18.dp),
                )
            }
            Text(text = item.originalTitle, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only this chip is given sourceFocus, so the idle fallback focus lands on the
                // first source.
                PublicSubtitleSource("zimuku", "字幕库", null, sourceFocus, source, busy.value) {
                    search("zimuku", targetPage = 1)
                }
                PublicSubtitleSource("whyohwhy", "中文字幕", "需上游 RapidOCR/ONNX", focusRequester = null, source, busy.value) {
                    search("whyohwhy", targetPage = 1)
                }
                PublicSubtitleSource("opensubtitles", "OpenSub", "需服务器凭据", focusRequester = null, source, busy.value) {
                    search("opensubtitles", targetPage = 1)
                }
            }
            BasicTextField(
                value = query.value,
                onValueChange = { query.value = it },
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                cursorBrush = SolidColor(Color(0xFF82C7FF)),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x18FFFFFF))
                    .onPlayerKeyDown(listOf(Key.DirectionCenter, Key.Enter)) { if (!busy.value) search(source, targetPage = 1) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                decorationBox = { innerTextField ->
                    if (query.value.isBlank()) Text("输入片名或关键词", color = Color.White.copy(alpha = 0.38f), fontSize = 14.sp)
                    innerTextField()
                },
            )
            Text(
                text = "删除",
                color = Color(0xFFFF9E9E),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .onPlayerKeyDown(listOf(Key.DirectionCenter, Key.Enter)) {
                        if (!busy.value) {
                            // Removes one trailing character and searches again, for example
                            // "Alien 2" becomes "Alien "; on an empty query dropLast leaves it
                            // empty and the search still runs.
                            query.value = query.value.dropLast(1)
                            search(source, targetPage = 1)
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            )
            Text(message.value, color = Color.White.copy(alpha = 0.68f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The entry list hides while the files list has rows, so at most one result list shows
            // at a time.
            AnimatedVisibility(visible = entries.value.isNotEmpty() && files.value.isEmpty(), enter = fadeIn(), exit = fadeOut()) {
                LazyColumn(modifier = Modifier.heightIn(max = 230.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by entry.key, so two entries with the same key in one
                    // response would collide as Compose keys.
                    itemsIndexed(entries.value, key = { _, value -> value.key }) { index, entry ->
                        val itemModifier = if (index == 0) Modifier.focusRequester(resultFocus) else Modifier
                        SubtitleItem(
                            title = entry.title,
                            meta = buildString {
                                if (entry.matchesYear(item)) append("同年 ")
                                append("★ ").append(subtitleRating(entry.rating))
                                append(" · ")
                                // A missing year shows a dash, so the meta line keeps the same "★
                                // rating · year · downloads" shape for every entry.
                                append(entry.year ?: "—").append(" · ").append(subtitleDownloads(entry.downloads))
                            },
                            detail = entry.releaseSummary(),
                            modifier = itemModifier,
                            onClick = {
                                if (entry.directUrl != null) load(PublicSubtitleFile(entry.title, entry.directUrl, entry.releaseSummary(), "", null))
                                else search(source, targetPage = 1, nextParentId = entry.url ?: entry.key)
                            },
                        )
                    }
                    item {
                        if (hasMore.value) {
                            TvActionChip("加载更多") {
                                // Asks for page + 1 on the same source, for example page 1 becomes
                                // 2; the busy check skips a press while a request is running.
                                if (!busy.value) search(source, targetPage = page.intValue + 1)
                            }
                        }
                    }
                }
            }
            AnimatedVisibility(visible = files.value.isNotEmpty(), enter = fadeIn(), exit = fadeOut()) {
                LazyColumn(modifier = Modifier.heightIn(max = 230.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // File rows are keyed by url, so each url must be unique within the list.
                    itemsIndexed(files.value, key = { _, value -> value.url }) { index, file ->
                        val itemModifier = if (index == 0) Modifier.focusRequester(resultFocus) else Modifier
                        SubtitleItem(
                            title = file.name,
                            meta = file.format.ifBlank { "SUBTITLE" },
                            detail = file.fileId ?: file.detailUrl,
                            modifier = itemModifier,
                        ) { load(file) }
                    }
                }
            }
            // Shown only while a drill-down parent is set and nothing is running, so it cannot
            // interrupt a request.
            if (parentId.value != null && !busy.value) {
                TvActionChip("返回结果") {
                    // Clears the drill-down state and, only when the entry list still has rows,
                    // runs a page-1 search on the current source with no parent id.
                    parentId.value = null
                    files.value = emptyList()
                    entries.value.firstOrNull()?.let {
                        search(source, targetPage = 1)
                    }
                }
            }
            }
        }
    }
}
